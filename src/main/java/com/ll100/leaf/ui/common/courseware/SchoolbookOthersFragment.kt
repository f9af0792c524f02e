/*
 * Shows every schoolbook of a subject, requested with schooling set to false, grouped by edition
 * name, and returns the tapped one to the calling activity. onLoadData reads the subject id and
 * the current schoolbook from the arguments, wires the group adapter to the shared
 * groupedSchoolbooks list, and picks the request class by account role. When the response arrives,
 * the list is refilled in place and the adapter is notified. A tap stores the choice, and
 * finishWithResult then sets a cancel or OK result before closing the activity.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SubjectSchoolbookListRequest
import com.ll100.leaf.client.SubjectSchoolbooksRequest
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.teacher_workout.SchoolbookGroupAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_schoolbook_others)
class SchoolbookOthersFragment : BaseLeafFragment() {

    companion object {
        fun newInstance(
                subjectId: Long,
                schoolbook: Schoolbook?
        ): SchoolbookOthersFragment {
            val fragment = SchoolbookOthersFragment()

            fragment.arguments = bundleOf(
                    "subjectId" to subjectId,
                    "schoolbook" to schoolbook
            )

            return fragment
        }
    }

    private var subjectId: Long = 0
    private var schoolbook: Schoolbook? = null
    private var selectedSchoolbook: Schoolbook? = null

    lateinit var schoolbookAdapter: SchoolbookGroupAdapter

    val recycleView: RecyclerView by bindView(R.id.swipe_recycler)

    /**
     * Shared by reference with the adapter, so it is mutated in place rather than replaced. Each
     * pair holds an edition name and the schoolbooks in that edition.
     */
    val groupedSchoolbooks: MutableList<Pair<String, List<Schoolbook>>> = mutableListOf()

    private fun fetchStudentSchoolbooks() = userBaseActivity.request(SubjectSchoolbookListRequest().also {
        it.setPath()
        it.setSubject(subjectId)
        it.setSchooling(false)
    })

    private fun fetchTeacherSchoolbooks() = userBaseActivity.request(SubjectSchoolbooksRequest().also {
        it.usePath()
        it.setSubjectId(subjectId)
        it.setSchooling(false)
    })

    fun finishWithResult() {
        // Ids are compared, not objects. Picking the schoolbook already passed in, or both being
        // null, gives RESULT_CANCELED with no data. Any other pick is returned with the subject
        // id, under the same keys the arguments use.
        if (selectedSchoolbook?.id == schoolbook?.id) {
            userBaseActivity.setResult(Activity.RESULT_CANCELED)
        } else {
            val intent = Intent()
            intent.putExtra("schoolbook", selectedSchoolbook)
            intent.putExtra("subjectId", subjectId)
            userBaseActivity.setResult(Activity.RESULT_OK, intent)
        }
        userBaseActivity.finish()
    }

    fun setSelectedSchoolbook(schoolbook: Schoolbook?) {
        this.selectedSchoolbook = schoolbook
    }

    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()

        // arguments is forced non-null, so the fragment must be created through newInstance. A
        // missing subjectId falls back to 0.
        subjectId = arguments!!.getLong("subjectId", 0)
        // The argument may be null, since the cast is to a nullable Schoolbook.
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook?

        schoolbookAdapter = SchoolbookGroupAdapter(groupedSchoolbooks, schoolbook) { schoolbook ->
            setSelectedSchoolbook(schoolbook)
            // The activity closes right after the tap, so the choice is stored first for
            // finishWithResult to compare.
            finishWithResult()
        }
        recycleView.adapter = schoolbookAdapter
        recycleView.layoutManager = LinearLayoutManager(userBaseActivity)

        // Students and other accounts use different request classes with the same subject and
        // schooling settings. Both are observed on the main thread below.
        val request = if (userBaseActivity.getCurrentAccount().isStudent) {
            fetchStudentSchoolbooks()
        } else {
            fetchTeacherSchoolbooks()
        }

        request.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer { schoolbooks ->
                            val grouped = schoolbooks.groupBy { it.editionName }
                            // groupBy keeps keys in the order each edition name first appears in
                            // the response. For example, editions A, B, A give group A with two
                            // books, then group B.
                            val sortedGroups = grouped.toList()
                            groupedSchoolbooks.clear()
                            groupedSchoolbooks.addAll(sortedGroups)
                            schoolbookAdapter.notifyDataSetChanged()
                        },
                        Consumer {
                            // Errors go to the activity's error display and leave the earlier
                            // groups as they were.
                            userBaseActivity.showError(it)
                        }
                )
    }

}
