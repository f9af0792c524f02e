/*
 * Binds one row per courseware in a flat list: the row shows the name, a trial badge when
 * isTrial() holds, a done marker when statMapping has progress for the courseware id, and hides
 * the divider on the list's last row.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoursewareAdapter2(coursewares: List<Courseware>, private val statMapping: Map<Long, CoursewareProgress>) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.textbooks_list_view_item, coursewares) {
    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        val itemView: View = holder.itemView

        // Null here means no progress record exists for this courseware, and that decides the done
        // marker below.
        val coursewareProgress = statMapping[courseware.id]

        val titleTextView: TextView = itemView.findViewById(R.id.study_textbooks_title_item_title)
        titleTextView.text = courseware.name

        val iconImageView: TextView = itemView.findViewById(R.id.study_textbooks_vip)
        if (courseware.isTrial()) iconImageView.visibility = View.VISIBLE
        else iconImageView.visibility = View.GONE

        val historyIcon: RelativeLayout = itemView.findViewById(R.id.courseware_unit_text_item_have_done)
        when(coursewareProgress != null) {
            true -> historyIcon.visibility = View.VISIBLE
            false -> historyIcon.visibility = View.GONE
        }

        val dividerView: View = itemView.findViewById(R.id.divider_view)
        val coursewares: List<Courseware> = data
        // data is the adapter's backing list, and the comparison uses equals, so an item equal to
        // the last one also loses its divider.
        if (coursewares.last() == courseware) dividerView.visibility = View.GONE
    }
}
