/*
 * Lists a class's students, each with a checked or unchecked icon. Selection lives in the
 * selectedStudents list passed in by the caller, and toggleStudent changes that shared list and
 * redraws every row so the icons follow it.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.ClazzStudent
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class StudentSelectAdapter(studentships: ArrayList<ClazzStudent>, val selectedStudents: ArrayList<ClazzStudent>)
    : BaseQuickAdapter<ClazzStudent, BaseViewHolder>(R.layout.teacher_select_student_item, studentships) {

    override fun convert(holder: BaseViewHolder, studentship: ClazzStudent) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.teacher_publish_courseware_item).text = studentship.student.name

        val checkedIcon = view.findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
        val uncheckedIcon = view.findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)

        // Membership uses ClazzStudent equality; INVISIBLE rather than GONE keeps the space of
        // both icons reserved.
        if (selectedStudents.contains(studentship)) {
            checkedIcon.visibility = View.VISIBLE
            uncheckedIcon.visibility = View.INVISIBLE
        } else {
            checkedIcon.visibility = View.INVISIBLE
            uncheckedIcon.visibility = View.VISIBLE
        }
    }

    fun toggleStudent(studentship: ClazzStudent) {
        if (selectedStudents.contains(studentship)) {
            selectedStudents.remove(studentship)
        } else {
            selectedStudents.add(studentship)
        }
        // The whole list is refreshed because the changed row's position is not tracked here.
        notifyDataSetChanged()
    }
}
