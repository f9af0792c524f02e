/*
 * Binds each teachership entry of a class-switch list to one row. Each row shows the class full
 * name and a check mark that is visible only when the class id equals the selected id. The divider
 * is hidden on the row whose teachership equals the last entry's teachership.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.TeachershipInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ClazzSwitchAdapter(
    data: List<TeachershipInfo>,
    private val selectedClazzId: Long
) : BaseQuickAdapter<TeachershipInfo, BaseViewHolder>(R.layout.item_switch_clazz, data) {
    override fun convert(holder: BaseViewHolder, teachershipInfo: TeachershipInfo) {
        val view = holder.itemView

        val clazz = teachershipInfo.clazz
        val clazzNameTextView = view.findViewById<TextView>(R.id.clazz_name_text)
        clazzNameTextView.text = clazz.fullname
        val checkImageView = view.findViewById<ImageView>(R.id.clazz_check_text)
        if(clazz.id == selectedClazzId) {
            checkImageView.visibility = View.VISIBLE
        } else {
            checkImageView.visibility = View.GONE
        }
        val dividerView = view.findViewById<View>(R.id.divider_view)
        // This compares teacherships rather than positions, so any row whose teachership equals
        // the last item's also loses its divider. The whole list is mapped again on every bind.
        if(data.map { it.teachership }.last() == teachershipInfo.teachership) {
            dividerView.visibility = View.GONE
        }
    }
}
