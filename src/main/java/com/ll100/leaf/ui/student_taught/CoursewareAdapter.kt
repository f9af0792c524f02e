/*
 * Binds each Courseware into a list row. The row shows the name, a badge when isTrial() is true,
 * and a done marker when statMapping holds a progress entry for the courseware's id. The divider
 * is hidden on the row whose item equals the adapter's last element. Visibility of the badge and
 * the done marker is set both ways on every bind, so a reused row never keeps a previous item's
 * state.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoursewareAdapter(dataList: List<Courseware>, private val statMapping: Map<Long, com.ll100.leaf.model.CoursewareProgress>)
    : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.study_courseware_item, dataList) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        val titleTextView: TextView = holder.itemView.findViewById(R.id.courseware_unit_text_item_name)
        titleTextView.text = courseware.name

        val iconImageView: TextView = holder.itemView.findViewById(R.id.courseware_vip)
        if (courseware.isTrial()) {
            iconImageView.visibility = View.VISIBLE
        } else {
            iconImageView.visibility = View.GONE
        }

        val historyImageView: RelativeLayout = holder.itemView.findViewById(R.id.courseware_unit_text_item_have_done)
        // Only whether an entry exists for this id matters; the progress object's fields are never
        // read here.
        val progress = statMapping[courseware.id]
        if (progress != null) {
            historyImageView.visibility = View.VISIBLE
        } else {
            historyImageView.visibility = View.GONE
        }

        val dividerView: View = holder.itemView.findViewById(R.id.divider_view)
        // Uses == against data.last(), so an item that equals the final element is also treated as
        // the last row.
        if (data.last() == courseware) {
            dividerView.visibility = View.GONE
        }
    }
}
