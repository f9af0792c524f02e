/*
 * Renders one Courseware row in the item_study_courseware layout, using the same name, "vip" badge
 * and assignment-label rules as CoursewareListAdapter. CoursewareUnitGroupAdapter creates one of
 * these for each unit group. The label comes from the CoursewareDetail list stored under the
 * courseware's id in publishedHomeworkMapping.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Courseware

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class StudyTestCoursewareListAdapter(dataList: List<Courseware>, private val publishedHomeworkMapping: Map<Long, List<CoursewareDetail>>, userBaseActivity: AuthenticatedActivity): BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.item_study_courseware, dataList) {
   override fun convert(holder: BaseViewHolder, courseware: Courseware) {
      val item_text = holder.itemView.findViewById<TextView>(R.id.courseware_unit_text_item_name)
      item_text.text = courseware.name

      val courseware_vip = holder.itemView.findViewById<TextView>(R.id.courseware_vip)

      if (!courseware.teacherBadges.contains("vip")) {
         courseware_vip.visibility = View.GONE
      } else {
         courseware_vip.visibility = View.VISIBLE
      }

      val courseware_unit_text_item_have_done = holder.itemView.findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
      val item_have_done_text = holder.itemView.findViewById<TextView>(R.id.item_have_done_text)

      // An id missing from the mapping falls back to an empty list, so the label is hidden.
      val published = publishedHomeworkMapping[courseware.id] ?: mutableListOf()
      // A single detail with a null testPaperPartitionId decides the case: [null, 2] gives the
      // first label text, [2, 5] gives the second, and no details hide the label.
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

      val divider_view = holder.itemView.findViewById<View>(R.id.divider_view)

      // The row whose courseware equals the last element of data, by equals, has its divider
      // hidden.
      if (courseware == data.last()) {
         divider_view.visibility = View.GONE
      }
   }
}
