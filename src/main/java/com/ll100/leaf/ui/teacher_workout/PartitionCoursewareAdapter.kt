/*
 * Shows each courseware of a textbook partition as a tappable row with a title, a published
 * marker, a check icon and a VIP badge, and keeps a caller-owned selection list in step with taps.
 * convert draws a row from the current contents of choseCoursewares. The row's click handler then
 * changes that same list in place. After each change it redraws both parent adapters so the other
 * rows show the new state, then hands the list to onClickChildItem. In single-select mode only
 * test papers can be chosen, and choosing one replaces any earlier choice.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Schoolbook
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class PartitionCoursewareAdapter(
    val parentAdapter: CoursewareGroupAdapter,
    val schoolbook: Schoolbook,
    val textbook: CoursewareCategory,
    private val homeworks: List<CoursewareDetail>,
    private val coursewares: List<Courseware>,
    val choseCoursewares: ArrayList<CoursewareRef>,
    val onClickChildItem: ((ArrayList<CoursewareRef>) -> Unit),
    val singleSelect: Boolean,
    val parent: CoursewareUnitAdapter,
    val context: TextbookChooseActivity
) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_partition_item, coursewares){
    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)
        // A blank or null creator name gives the partition name alone; otherwise the title reads
        // "partition - creator".
        if (courseware.creatorName.isNullOrBlank()) {
            titleTextView.text = courseware.partitionName
        } else {
            titleTextView.text = "${courseware.partitionName} - ${courseware.creatorName}"
        }
        val publishedTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)
        // Hidden first, then shown if any homework's coursewareId equals this courseware's id, so
        // several matches still give one marker.
        publishedTextView.visibility = View.GONE
        homeworks.forEach { homework ->
            if (homework.coursewareId == courseware.id) {
                publishedTextView.visibility = View.VISIBLE
            }
        }
        val choseCheckbox = holder.itemView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)
        // Checked state here compares whole Courseware objects, while the click handler below
        // compares ids.
        if (choseCoursewares.map { it.courseware }.contains(courseware)) {
            choseCheckbox.setImageResource(R.drawable.select_check)
        } else {
            choseCheckbox.setImageResource(R.drawable.select_uncheck)
        }

        val vipIcon = holder.itemView.findViewById<TextView>(R.id.courseware_vip)
        if (courseware.teacherBadges.contains("vip")){
            vipIcon.visibility = View.VISIBLE
        } else {
            vipIcon.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            // In single-select mode a non-test-paper shows an alert and returns before the
            // selection, icons or callbacks are touched.
            if (singleSelect && !courseware.isTestPaper){
                context.showAlertDialog("此类型课件不支持考试")
                return@setOnClickListener
            }
            if (choseCoursewares.map { it.courseware.id }
                            .contains(courseware.id)) {
                removeCourseware(courseware)
                choseCheckbox.setImageResource(R.drawable.select_uncheck)
            } else {
                // Clears first so the added ref is the only match: in single-select mode [A]
                // becomes [B] when B is tapped; in multi-select mode any entry with the same id is
                // dropped.
                removeCourseware(courseware)
                choseCoursewares.add(CoursewareRef(courseware,null,schoolbook.id, textbook.id))
                choseCheckbox.setImageResource(R.drawable.select_check)
            }
            // Every row is redrawn, because in single-select mode clearing the list unchecks a row
            // other than the one tapped.
            parentAdapter.notifyItemRangeChanged(0, parentAdapter.data.size)
            parent.notifyDataSetChanged()
            // The callback gets the same mutable list, not a copy.
            onClickChildItem(choseCoursewares)
        }
    }

    /**
     * In single-select mode this drops every entry, not only those matching the given courseware.
     */
    private fun removeCourseware(courseware: Courseware) {
        if (singleSelect) {
            choseCoursewares.clear()
        } else {
            choseCoursewares.removeAll { it.courseware.id == courseware.id }
        }
    }
}
