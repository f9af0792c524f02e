/*
 * Lets the user filter a subject's schoolbooks by grade and semester, requested with schooling set
 * to true, and returns the tapped one to the calling activity. onLoadData fixes the semester and
 * wires the list, then posts onRefresh, which fixes the grade, loads the books and builds a
 * two-column grade and semester picker. A pick goes through applySelection, which reloads the list
 * for the new pair and saves both indices in the session. The schoolbooks list is shared with
 * SchoolbookAdapter and refilled in place. A tap sets schoolbook, and finishWithResult compares it
 * with the one passed in.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SubjectSchoolbookListRequest
import com.ll100.leaf.client.SubjectSchoolbooksRequest
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Semester
import com.ll100.leaf.ui.common.BaseLeafFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_schoolbook_search)
class SchoolbookSearchFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        fun newInstance(
                subjectId: Long,
                schoolbook: Schoolbook?
        ): SchoolbookSearchFragment {
            val fragment = SchoolbookSearchFragment()

            fragment.arguments = bundleOf(
                    "subjectId" to subjectId,
                    "schoolbook" to schoolbook
            )

            return fragment
        }

    }

    /**
     * semester is set in onLoadData and grade in onRefresh. The fetch functions read both codes,
     * so neither fetch may run before those assignments.
     */
    lateinit var semester: Semester
    lateinit var grade: Grade

    private var subjectId: Long = 0
    private var schoolbook: Schoolbook? = null
    /**
     * originalSchoolbook is the one passed in and marked in the list. schoolbook is the tapped
     * one, compared with it by id in finishWithResult.
     */
    private var originalSchoolbook: Schoolbook? = null

    /**
     * Null until the first load succeeds, and rebuilt after each successful refresh. The select
     * buttons only get click listeners once it is set.
     */
    var optionsPicker: OptionsPickerView<String>? = null
    lateinit var schoolbookRecyclerAdapter: SchoolbookAdapter

    val recycleView: RecyclerView by bindView(R.id.swipe_recycler)
    val gradeSelectButton: RelativeLayout by bindView( R.id.grade_select_section)
    val gradeTextView: TextView by bindView(R.id.filter_grade_text)
    val semesterSelectButton: RelativeLayout by bindView(R.id.semester_select_section)
    val semesterText: TextView by bindView(R.id.filter_semester_text)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    private val grades: ArrayList<Grade> = arrayListOf()
    private val semesters: ArrayList<Semester> = arrayListOf()

    val schoolbooks = mutableListOf<Schoolbook>()

    /**
     * Indices come from picker columns built from grades and semesters in the same order, so they
     * index those lists directly. Unlike onRefresh, this neither stops a spinner nor rebuilds the
     * picker.
     */
    private fun applySelection(gradeIndex: Int, semesterIndex: Int) {
        grade = grades[gradeIndex]
        semester = semesters[semesterIndex]
        gradeTextView.text = grade.name
        semesterText.text = semester.name
        val request = if (userBaseActivity.getCurrentAccount().isStudent) {
            fetchStudentSchoolbooks()
        } else {
            fetchTeacherSchoolbooks()
        }

        request.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer {
                            schoolbooks.clear()
                            schoolbooks.addAll(it)

                            schoolbookRecyclerAdapter.notifyDataSetChanged()
                        },
                        Consumer {
                            userBaseActivity.showError(it)
                        }
                )

        // Saved right away, before the request returns, so a failed load still remembers the pick.
        // onLoadData and onRefresh read these back only when the passed schoolbook's codes match
        // no entry.
        userBaseActivity.session.selectSemesterIndex.set(semesterIndex)
        userBaseActivity.session.selectGradeIndex.set(gradeIndex)
    }

    private fun fetchStudentSchoolbooks() = userBaseActivity.request(SubjectSchoolbookListRequest().also {
        it.setPath()
        it.setSubject(subjectId)
        it.setGradeCode(grade.code)
        it.setSemester(semester.code)
        it.setSchooling(true)
    })

    private fun fetchTeacherSchoolbooks() = userBaseActivity.request(SubjectSchoolbooksRequest().also {
        it.usePath()
        it.setSubjectId(subjectId)
        it.setGradeCode(grade.code)
        it.setSemester(semester.code)
        it.setSchooling(true)
    })

    /**
     * Runs on the posted first load and on each pull-to-refresh. The grade is chosen again each
     * time while semester keeps its value, so a pull returns to the passed schoolbook's grade when
     * it has one. With no passed schoolbook and no saved index, grades[0] is used.
     */
    override fun onRefresh() {
        val gradeIndex = userBaseActivity.session.selectGradeIndex.get()

        grades.clear()
        grades.addAll(Grade.all())
        // Prefer the grade of the passed schoolbook, else the last chosen index
        grade = grades.firstOrNull { it.code == originalSchoolbook?.gradeCode } ?: grades[gradeIndex ?: 0]

        val request = if (userBaseActivity.getCurrentAccount().isStudent) {
            fetchStudentSchoolbooks()
        } else {
            fetchTeacherSchoolbooks()
        }

        request.observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(Action {
                    swipeRefreshLayout.isRefreshing = false
                })
                .subscribe(
                        Consumer {
                            schoolbooks.clear()
                            schoolbooks.addAll(it)

                            gradeTextView.text = grade.name
                            semesterText.text = semester.name
                            schoolbookRecyclerAdapter.notifyDataSetChanged()

                            // The listener gets the selected index of each column. The third
                            // column is unused and its index ignored.
                            val builder = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { index1, index2, _, _ ->
                                applySelection(index1, index2)
                            })
                            // Only the grade column wraps around.
                            builder.setCyclic(true, false, false)
                            builder.setOutSideCancelable(true)
                            builder.setCancelText("取消")
                            builder.setCancelColor(ContextCompat.getColor(activity!!, R.color.student_theme))
                            builder.setSubmitText("确定")
                            builder.setSubmitColor(ContextCompat.getColor(activity!!, R.color.color_danger))
                            // Starting positions match the grade code within grades and find
                            // semester in a fresh Semester.all(), so the picker opens on the
                            // current pair.
                            builder.setSelectOptions(grades.map { it.code }.indexOf(grade.code), Semester.all().indexOf(semester))
                            optionsPicker = builder.build()
                            // The column order, grade names then semester names, lets
                            // applySelection use index1 against grades and index2 against
                            // semesters.
                            optionsPicker!!.setNPicker(grades.map { it.name }, semesters.map { it.name }, null)

                            // Assigned after optionsPicker is built, so the forced non-null access
                            // holds when a button is clicked.
                            gradeSelectButton.setOnClickListener { optionsPicker!!.show() }
                            semesterSelectButton.setOnClickListener { optionsPicker!!.show() }
                        }, Consumer {
                    userBaseActivity.showError(it)
                })
    }

    fun finishWithResult() {
        // The same id as the passed schoolbook, including both being null, cancels with no data.
        // Otherwise the pick and the subject id are returned under the argument keys.
        if (schoolbook?.id == originalSchoolbook?.id) {
            userBaseActivity.setResult(Activity.RESULT_CANCELED)
        } else {
            val intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("subjectId", subjectId)
            userBaseActivity.setResult(Activity.RESULT_OK, intent)
        }
        userBaseActivity.finish()
    }

    fun setSchoolbook(schoolbook: Schoolbook?) {
        this.schoolbook = schoolbook
    }

    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()

        // May be null when nothing was saved, in which case index 0 is used below.
        val semesterIndex = userBaseActivity.session.selectSemesterIndex.get()

        semesters.clear()
        semesters.addAll(Semester.all())

        subjectId = arguments!!.getLong("subjectId", 0)
        // The cast is to a nullable Schoolbook, matching the nullable one that newInstance
        // takes.
        originalSchoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook?

        // Prefer the semester of the passed schoolbook, else the last chosen index
        semester = semesters.firstOrNull { it.code == originalSchoolbook?.semester } ?: semesters[semesterIndex ?: 0]

        // The adapter gets the list by reference and marks originalSchoolbook. Later loads mutate
        // schoolbooks and notify it.
        schoolbookRecyclerAdapter = SchoolbookAdapter(schoolbooks, originalSchoolbook)
        recycleView.adapter = schoolbookRecyclerAdapter
        recycleView.layoutManager = LinearLayoutManager(userBaseActivity)
        // index is used directly into schoolbooks, the same list the adapter displays.
        schoolbookRecyclerAdapter.setOnItemClickListener { _, _, index ->
            setSchoolbook(schoolbooks[index])

            finishWithResult()
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Queues the first load on the view's message queue so the spinner shows while onRefresh
        // runs. onRefresh needs semester, which is set above.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

}
