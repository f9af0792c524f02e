/*
 * Shows the subjects a student can self-study for one grade and lets them switch grades.
 * onLoadData wires the listeners and picks the starting gradeCode, and onShow triggers the first
 * load only once. onRefresh runs on pull-to-refresh and after a grade is picked; it fetches
 * subjects and grades together and rebuilds the list. Choosing a subject opens
 * StudentStudyActivity with that subject and the current selectedGrade.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.StudentGradeSubjects
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.utils.ScreenUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.internals.AnkoInternals

@ContentLayout(R.layout.fragment_student_study)
class StudentStudyFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null when the grade list has no entry for gradeCode, which hides the grade menu.
     */
    var selectedGrade: Grade? = null
    /**
     * Must be set, by onLoadData or onActivityResult, before onRefresh reads it.
     */
    lateinit var gradeCode: String

    val title: TextView by bindView(R.id.toolbar_title)
    val menuTextView: TextView by bindView(R.id.toolbar_menu)
    val dividerView: View by bindView(R.id.divider_view)
    val subjectRecycleView: RecyclerView by bindView(R.id.subject_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)
    var subjects: List<Subject2> = ArrayList()
    /**
     * Guards onShow so the progress dialog and the first load happen only once per fragment
     * instance.
     */
    private var loaded = false

    override fun onRefresh() {
        val subjectsWrapper = fetchSubjects(gradeCode)
        val gradeWrapper = userBaseActivity.session.grades.fetchDefault()
        // zip emits only after both requests succeed, so the fields and the UI are updated from a
        // matching subject list and grade list; if either request fails, the error consumer runs
        // instead.
        Observable.zip(
                subjectsWrapper,
                gradeWrapper,
                BiFunction<ArrayList<Subject2>, ArrayList<Grade>, Unit> { subjects, grades ->
                    selectedGrade = grades.find { it.code == gradeCode }
                    this.subjects = subjects
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer<Unit> {
                    // The dialog opened in onShow is dismissed on both paths, and the refresh
                    // spinner is stopped.
                    userBaseActivity.dismissCurrentDialog()
                    swipeRefreshLayout.isRefreshing = false
                    if (selectedGrade != null) {
                        menuTextView.visibility = View.VISIBLE
                        menuTextView.text = selectedGrade!!.name
                    } else {
                        menuTextView.visibility = View.GONE
                    }
                    // Passes the field that was just assigned inside zip.
                    updateSubjects(subjects)
                },
                Consumer { e ->
                    swipeRefreshLayout.isRefreshing = false
                    userBaseActivity.dismissCurrentDialog()
                    userBaseActivity.showError(e)
                }
        )
    }

    private fun updateSubjects(subjects: List<Subject2>) {
        // A new adapter is built on each refresh; selectedGrade is read when a subject is tapped,
        // not when the adapter is built.
        subjectRecycleView.adapter = SubjectAdapter(subjects) { subject ->
            startActivity(AnkoInternals.createIntent(userBaseActivity, StudentStudyActivity::class.java, arrayOf(
                    "subject3" to subject,
                    "grade" to selectedGrade
            )))
        }
        subjectRecycleView.layoutManager = LinearLayoutManager(userBaseActivity)
    }

    private fun fetchSubjects(gradeCode: String): Observable<ArrayList<Subject2>> {
        return userBaseActivity.request(
                StudentGradeSubjects().apply {
                    resolvePath()
                    setGrade(gradeCode)
                }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data leaves the grade unchanged.
        if (data == null) return
        // Only results tagged with SelectGradeActivity.RESULT_CODE change the grade; the request
        // code is not checked.
        if (resultCode == SelectGradeActivity.RESULT_CODE) {
            selectedGrade = data.getSerializableExtra("grade") as Grade
            gradeCode = selectedGrade!!.code
            onRefresh()
        }
    }

    override fun onShow() {
        super.onShow()
        if (loaded) {
            return
        }
        loaded = true
        userBaseActivity.showProgress("加载中....")
        onRefresh()
    }

    override fun onLoadData() {
        super.onLoadData()

        swipeRefreshLayout.setOnRefreshListener(this)

        subjectRecycleView.addItemDecoration(SpacingItemDecoration(ScreenUtils.dip2px(userBaseActivity, -25f)))

        title.text = "自学"
        val user = userBaseActivity.getCurrentAccount()

        // Falls back from the primary class's grade, to the account's primary grade, to
        // Grade.DEFAULT_GRADE_CODE; studentExtra itself must be present.
        gradeCode = user.studentExtra!!.primaryClazz?.gradeCode ?: user.primaryGrade?.code ?: Grade.DEFAULT_GRADE_CODE
        subjectRecycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true once the list is scrolled away from its top.
                // Pull-to-refresh is then disabled so an upward drag scrolls the list, and the
                // toolbar divider is shown.
                val canScrollUp = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScrollUp

                if (canScrollUp) {
                    dividerView.visibility = View.VISIBLE
                } else {
                    dividerView.visibility = View.INVISIBLE
                }
            }
        })

        menuTextView.setOnClickListener {
            // The picker receives the current gradeCode, and its result arrives in
            // onActivityResult.
            startActivityForResult(AnkoInternals.createIntent(userBaseActivity, SelectGradeActivity::class.java, arrayOf(
                    "gradeCode" to gradeCode
            )), 0)
        }
    }
}
