/*
 * Shows each test paper partition of one courseware as a row with a title, a status mark and a
 * check icon, and toggles that partition in the shared choseCoursewares list on click. Selection
 * lives only in that mutable list, which the parent CoursewareAdapter also reads. Each click
 * therefore refreshes that adapter, then calls bridge.onComplete, then passes the list to
 * onClickChildItem.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaperInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class PartitionAdapter (
    val containerAdapter: CoursewareAdapter,
    val schoolbook: Schoolbook,
    val textbook: CoursewareCategory,
    val courseware: Courseware,
    private val partitions: List<TestPaperInfo>,
    private val homeworks: List<CoursewareDetail>,
    val choseCoursewares: java.util.ArrayList<CoursewareRef>,
    val onClickChildItem: (java.util.ArrayList<CoursewareRef>) -> Unit,
    val singleChoice: Boolean,
    val bridge: PublishCallback
): BaseQuickAdapter<TestPaperInfo, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_partition_item, partitions) {

    override fun convert(holder: BaseViewHolder, partition: TestPaperInfo) {
        bindPartition(holder.itemView, partition)
    }

    fun bindPartition(convertView: View, partition: TestPaperInfo) {
        var partitionTitleView = convertView.findViewById<TextView>(
                R.id.teacher_publish_select_textbook_courseware_item_title)
        partitionTitleView.text = partition.name

        var partitionStatusView = convertView.findViewById<TextView>(
                R.id.teacher_publish_select_textbook_courseware_item_status)
        // The status view starts hidden and is shown if any homework matches both this courseware
        // id and this partition id; an empty homeworks list leaves it hidden.
        partitionStatusView.visibility = View.GONE
        for (k in homeworks) {
            if (k.coursewareId == courseware.id &&
                    k.testPaperPartitionId == partition.id) {
                partitionStatusView.visibility = View.VISIBLE
            }
        }
        var partitionCheckedView = convertView.findViewById<ImageView>(
                R.id.teacher_publish_select_textbook_courseware_item_checked)

        // Membership is tested with contains, so it follows TestPaperInfo equality; refs whose
        // partition is null, the whole-courseware kind, never match a row.
        var choseIds = choseCoursewares.map { it.partition }
        if (choseIds.contains(partition)) {
            partitionCheckedView.setImageResource(R.drawable.select_check)
        } else {
            partitionCheckedView.setImageResource(R.drawable.select_uncheck)
        }

        convertView.setOnClickListener {
            // The list is read again at click time, because other rows or adapters may have
            // changed it since this row was bound.
            val currentChoseIds = choseCoursewares.map { it.partition }
            if (currentChoseIds.contains(partition)) {
                // Unchecking in single choice mode clears every ref; otherwise only refs with this
                // partition's id go, e.g. refs for partitions 3 and 5 minus partition 5 leave only
                // 3.
                if (singleChoice) {
                    choseCoursewares.clear()
                } else {
                    choseCoursewares.removeAll { it.partition?.id == partition.id }
                }
                partitionCheckedView.setImageResource(R.drawable.select_uncheck)
            } else {
                // In single choice mode only one selection is kept; otherwise a whole-courseware selection gives way to the partition
                if (singleChoice) {
                    choseCoursewares.clear()
                } else {
                    choseCoursewares.removeAll { it.courseware.id == courseware.id && it.partition == null }
                }
                containerAdapter.notifyItemRangeChanged(0, containerAdapter.data.size)
                // The ref is added after the removals, so in single choice mode the list ends with
                // exactly this one entry.
                choseCoursewares.add(CoursewareRef(courseware, partition, schoolbook.id, textbook.id))
                partitionCheckedView.setImageResource(R.drawable.select_check)
            }
            containerAdapter.notifyDataSetChanged()
            // Both callbacks run after the list has been updated, and bridge.onComplete runs
            // first.
            bridge.onComplete()
            onClickChildItem.invoke(choseCoursewares)
        }
    }

}
