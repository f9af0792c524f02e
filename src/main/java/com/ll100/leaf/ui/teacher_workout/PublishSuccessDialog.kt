/*
 * A non-cancelable confirmation dialog: showForPublish displays it, then fills in a student-count
 * summary, the numbered list of chosen coursewares and their total estimated time. The view
 * properties look up their views on every access, so they work only after show() has run onCreate
 * and set the content view. The confirm button dismisses the dialog before running the caller's
 * closeAction.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.CoursewareRef

class PublishSuccessDialog(context: Context) : AlertDialog(context) {

    val listView: RecyclerView get() = this.findViewById<RecyclerView>(R.id.publish_success_workathon)!!
    val confirmButton: Button get() = this.findViewById<Button>(R.id.publish_success_confirm_button)!!
    val studentNumberTextView: TextView get() = this.findViewById(R.id.teacher_workathon_preview_student_item_number)!!
    val estimateTimeTextView: TextView get() = this.findViewById(R.id.teacher_workathon_preview_estimate_time_text)!!

    private fun updateSummary(publishTargets: ArrayList<PublishTarget>) {
        val studentshipPublishTargets = publishTargets.filter {
            it.studentships.isNotEmpty()
        }

        val classPublishTarget = publishTargets.filter {
            it.studentships.isEmpty()
        }

        // Targets without chosen students count the whole class
        var classStudentCount = classPublishTarget
            .map { it.teachershipInfo }
            .map { it.clazz }
            .sumOf { info -> info.studentshipsCount }

        val chosenStudentCount = studentshipPublishTargets
            .fold(ArrayList<ClazzStudent>()) { acc, publishTarget ->
                acc.apply { addAll(publishTarget.studentships) }
            }.size

        // Example: one target with no chosen students in a class of 40, plus one target with 3
        // chosen students, gives 2 classes and 43 students.
        classStudentCount += chosenStudentCount

        studentNumberTextView!!.text = "已选择 ${publishTargets.size} 个班级 共 ${classStudentCount} 个学生"
    }

    fun showForPublish(publishTargets: ArrayList<PublishTarget>, choseCoursewares: ArrayList<CoursewareRef>, closeAction: () -> Unit) {
        // show() must come first because it triggers onCreate, which sets the layout that the view
        // lookups below depend on.
        show()

        updateSummary(publishTargets)

        confirmButton.setOnClickListener {
            dismiss()
            closeAction()
        }

        val adapter = ChoseCoursewareAdapter(choseCoursewares, true)

        listView!!.adapter = adapter
        listView.isNestedScrollingEnabled = false
        listView.layoutManager = LinearLayoutManager(context)

        // A partition's estimate overrides the courseware's, and the sum is split as seconds, so
        // 135 gives 2 minutes 15 seconds.
        val estimateTime = choseCoursewares.map {
            it.partition?.estimateTime ?: it.courseware.estimateTime
        }.sum()

        val minute = estimateTime / 60
        val second = estimateTime % 60
        estimateTimeTextView.text = "预估时间 ${minute} 分 ${second} 秒"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.publish_success_confirm)
        setCancelable(false)
    }
}
