/*
 * Binds each subject row's name, hides the divider under the last row and marks the selected
 * subject with a check icon.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Subject2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SubjectAdapter(data: MutableList<Subject2>, private val selectSubject: Subject2?): BaseQuickAdapter<Subject2, BaseViewHolder>(R.layout.item_subject, data) {
    override fun convert(holder: BaseViewHolder, subject: Subject2) {
        val nameText = holder.itemView.findViewById<TextView>(R.id.subject_item_name)
        nameText.text = subject.name
        val divider = holder.itemView.findViewById<View>(R.id.divider_view)
        // Compares by equality with the list's last item, so the final row ends without a divider
        // line.
        if (subject == data.last()) {
            divider.visibility = View.GONE
        } else {
            divider.visibility = View.VISIBLE
        }
        val checkIcon = holder.itemView.findViewById<ImageView>(R.id.ic_check_icon)
        // With no selection, the subject whose id is 0 is checked instead. For example, with a
        // null selection and ids [0, 3, 5], only the first row shows the icon.
        if (selectSubject == subject || (selectSubject == null && subject.id == 0L)) {
            checkIcon.visibility = View.VISIBLE
        } else {
            checkIcon.visibility = View.GONE
        }
    }
}
