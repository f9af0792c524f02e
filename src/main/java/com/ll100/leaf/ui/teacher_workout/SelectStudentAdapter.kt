/*
 * Shows a list of students, each with a checked or unchecked icon depending on whether the student
 * is in the selection list. The selection list is the caller's own mutable list, stored by
 * reference, so changes made here and by the caller are seen on both sides. Each method that
 * changes the selection then asks the list to redraw, so the icons stay current.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.StudentProfile

class SelectStudentAdapter(
    students: List<StudentProfile>,
    private var selectedStudents: MutableList<StudentProfile>
) :
    BaseQuickAdapter<StudentProfile, BaseViewHolder>(
        R.layout.teacher_select_student_item, students) {
    /**
     * Membership is tested with contains, so it depends on how StudentProfile defines equality.
     */
    override fun convert(holder: BaseViewHolder, student: StudentProfile) {
        val itemView = holder.itemView
        val titleTextView = itemView.findViewById<TextView>(R.id.teacher_publish_courseware_item)
        titleTextView.text = student.name
        val checkedIcon = itemView.findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
        val uncheckedIcon = itemView.findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)
        // Both icons stay in the layout, and only their visibility swaps. INVISIBLE keeps the
        // hidden icon's space, so the row layout does not shift.
        if (selectedStudents.contains(student)) {
            checkedIcon.visibility = View.VISIBLE
            uncheckedIcon.visibility = View.INVISIBLE
        } else {
            checkedIcon.visibility = View.INVISIBLE
            uncheckedIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Toggling removes a selected student or adds an unselected one. Every row is then redrawn,
     * not only the toggled one.
     */
    fun toggleStudent(selectedStudent: StudentProfile) {
        if (selectedStudents.contains(selectedStudent)) {
            selectedStudents.remove(selectedStudent)
        } else {
            selectedStudents.add(selectedStudent)
        }
        notifyItemRangeChanged(0, data.size)
    }

    /**
     * Returns the live selection list rather than a snapshot, so later toggles show up in it.
     */
    fun getSelectedStudents(): List<StudentProfile> {
        return selectedStudents
    }

    fun clearSelection() {
        selectedStudents.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces the selection by clearing it and then adding the given students. Every row is
     * redrawn afterwards.
     */
    fun setSelectedStudents(students: List<StudentProfile>) {
        selectedStudents.clear()
        selectedStudents.addAll(students)
        notifyDataSetChanged()
    }
}
