/*
 * Binds one chapter row: its name, an icon when any courseware matched to the chapter is a repeat
 * or speech text, and a completion label. Coursewares are matched to the chapter when their
 * unitTextCode equals the chapter's code. Completion compares their ids with the keys of
 * statByCoursewareMapping, and the values in that map are not read.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class UnitTextItemAdapter(
    unitTexts: List<Chapter>,
    private val coursewares: ArrayList<Courseware>?,
    private val statByCoursewareMapping: Map<Long, List<CoursewareProgress>>
): BaseQuickAdapter<Chapter, BaseViewHolder>(R.layout.study_courseware_item, unitTexts) {
    override fun convert(holder: BaseViewHolder, unitText: Chapter) {
        val itemView: View = holder.itemView

        val nameView: TextView = itemView.findViewById(R.id.courseware_unit_text_item_name)
        nameView.text = unitText.name

        val iconView: ImageView = itemView.findViewById(R.id.courseware_unit_text_item_icon)

        val coursewaresByUnitText: ArrayList<Courseware>?
        if (coursewares != null) {
            // The cast holds because filter returns an ArrayList at runtime.
            coursewaresByUnitText = coursewares.filter { courseware -> courseware.unitTextCode == unitText.code } as ArrayList
        } else {
            coursewaresByUnitText = null
        }
        coursewaresByUnitText?.forEach { courseware ->
            if (courseware.isRepeatText || courseware.isSpeechText) {
                iconView.visibility = View.VISIBLE
            }
        }

        val courseWareIds: ArrayList<Long>
        if (coursewaresByUnitText != null) {
            courseWareIds = coursewaresByUnitText.map { it.id } as ArrayList
        } else {
            courseWareIds = arrayListOf()
        }

        val haveDoneLayout: RelativeLayout = itemView.findViewById(R.id.courseware_unit_text_item_have_done)
        val haveDoneTextView: TextView = itemView.findViewById(R.id.item_have_done_text)

        when {
            // 全部完成了
            statByCoursewareMapping.keys.containsAll(courseWareIds) -> {
                haveDoneLayout.visibility = View.VISIBLE
                haveDoneTextView.text = "已完成"
            }
            // 部分完成了, 展示部分完成样式
            courseWareIds.any { id -> statByCoursewareMapping.keys.contains(id) } -> {
                haveDoneLayout.visibility = View.VISIBLE
                haveDoneTextView.text = "部分完成"
            }
            // 完全没做
            else -> {
                haveDoneLayout.visibility = View.GONE
            }
        }

        val dividerView: View = itemView.findViewById(R.id.divider_view)
        // Compares by equals with the last chapter in this adapter's data to hide the final
        // divider.
        if (data.last() == unitText) dividerView.visibility = View.GONE
    }

}
