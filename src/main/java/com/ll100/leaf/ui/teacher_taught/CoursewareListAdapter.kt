/*
 * Binds one Courseware per row into the item_study_courseware layout. Each row gets the
 * courseware's name and a badge that shows only when teacherBadges contains "vip". It also gets an
 * assignment label, chosen from the CoursewareDetail list that publishedHomeworkMapping holds
 * under the courseware's id. The mapping is only read, so each label reflects the mapping's
 * contents at bind time.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Courseware

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoursewareListAdapter(dataList: List<Courseware>, private val publishedHomeworkMapping: Map<Long, List<CoursewareDetail>>): BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.item_study_courseware, dataList) {
   override fun convert(holder: BaseViewHolder, courseware: Courseware) {
      val courseware_unit_text_item_name = holder.itemView.findViewById<TextView>(R.id.courseware_unit_text_item_name)
      courseware_unit_text_item_name.text = courseware.name

      val courseware_vip = holder.itemView.findViewById<TextView>(R.id.courseware_vip)

      if (courseware.teacherBadges.contains("vip")) {
         courseware_vip.visibility = View.VISIBLE
      } else {
         courseware_vip.visibility = View.GONE
      }

      val courseware_unit_text_item_have_done = holder.itemView.findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
      val item_have_done_text = holder.itemView.findViewById<TextView>(R.id.item_have_done_text)

      // A courseware with no entry in the mapping counts as having no published details, which
      // hides the label.
      val published = publishedHomeworkMapping[courseware.id] ?: mutableListOf()
      // Example: details with partition ids [4, null] give true and the first label text; [4, 7]
      // give false but a non-empty list, so the second label text; an empty list hides the label.
      val unarranged = published.any { it.testPaperPartitionId == null }

      if (unarranged) {
         courseware_unit_text_item_have_done.visibility = View.VISIBLE
         item_have_done_text.text = "已布置"
      } else if (published.isNotEmpty()) {
         courseware_unit_text_item_have_done.visibility = View.VISIBLE
         item_have_done_text.text = "部分布置"
      } else {
         courseware_unit_text_item_have_done.visibility = View.GONE
      }

      val divider = holder.itemView.findViewById<View>(R.id.divider_view)
      // The courseware is compared by equals against the adapter's last element, so the final row
      // drops its divider.
      if (data.last() == courseware) {
         divider.visibility = View.GONE
      }
   }
}
