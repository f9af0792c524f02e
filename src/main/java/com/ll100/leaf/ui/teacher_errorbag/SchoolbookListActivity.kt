/*
 * Shows per-schoolbook error statistics for a class, subject and semester and lets the teacher
 * switch schoolbook. The first list arrives in the intent extras, so nothing is fetched until the
 * user pulls to refresh. Each refresh refills that same list in place, and the adapter reads from
 * it. Tapping a row ends the activity, returning the new schoolbook and subjectId with RESULT_OK,
 * or RESULT_CANCELED when the tapped book is the current one.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClazzSchoolbookStatsRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.SchoolbookStatistic
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_errorbag_schoolbook)
class SchoolbookListActivity : AuthenticatedActivity(),
        SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout)
    val recycleView by bindView<RecyclerView>(R.id.schoolbook_recycle)

    lateinit var selectedSchoolbook: Schoolbook
    lateinit var clazz: Clazz
    lateinit var statBySemester: QuestionStatBySemester
    /**
     * Defaults to 0 when the extra is absent; it is sent with each refresh and handed back on
     * selection.
     */
    var subjectId: Long = 0
    lateinit var schoolbookRecycleAdapter: SchoolbookStatAdapter
    /**
     * The same list object the adapter is built with, so after onSafeCreate it must be changed in
     * place and never reassigned.
     */
    var recordsBySchoolbooks = mutableListOf<SchoolbookStatistic>()

    override fun onRefresh() {
        // The response replaces the records in the adapter's backing list, then the list is redrawn.
        request(ClazzSchoolbookStatsRequest().also {
            it.setStatsPath()
            it.setClazz(clazz)
            it.setSemesterId(statBySemester.semesterId)
            it.setSubjectId(subjectId)
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // The spinner is stopped on the success path and on the error path.
                    swipeRefreshLayout.isRefreshing = false
                    recordsBySchoolbooks.clear()
                    recordsBySchoolbooks.addAll(it)
                    schoolbookRecycleAdapter.notifyDataSetChanged()
                }, Consumer { e ->
                    swipeRefreshLayout.isRefreshing = false
                    showError(e)
                })

    }


    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("选择教材")
        selectedSchoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        subjectId = intent.getLongExtra("subjectId", 0)
        clazz = intent.getSerializableExtra("clazz") as Clazz
        statBySemester = intent.getSerializableExtra("statBySemester") as QuestionStatBySemester
        // Unchecked cast; the list must be mutable because every refresh clears and refills it.
        recordsBySchoolbooks = intent.getSerializableExtra("recordsBySchoolbooks") as MutableList<SchoolbookStatistic>

        swipeRefreshLayout.setOnRefreshListener(this)
        schoolbookRecycleAdapter = SchoolbookStatAdapter(recordsBySchoolbooks!!, selectedSchoolbook!!)
        recycleView.adapter = schoolbookRecycleAdapter
        // position indexes recordsBySchoolbooks directly, which relies on the adapter's rows
        // lining up with that list.
        schoolbookRecycleAdapter.setOnItemClickListener { adapter, _, position ->
            val schoolbook = recordsBySchoolbooks!![position].schoolbook
            selectSchoolbook(schoolbook)
        }
        recycleView.layoutManager = LinearLayoutManager(this)
    }

    fun selectSchoolbook(schoolbook: Schoolbook) {
        // Ids are compared rather than objects, so a separate copy of the current schoolbook still
        // counts as the same and returns RESULT_CANCELED with no data.
        if (selectedSchoolbook!!.id.equals(schoolbook.id)) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            val intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("subjectId",subjectId)
            setResult(Activity.RESULT_OK, intent)
        }
        // Both branches finish, so any tap closes the list.
        finish()
    }
}
