/*
 * Binds each chosen courseware to a list row showing an optional 1-based sequence number, a title
 * made of the textbook name in parentheses followed by the courseware name, a secondary partition
 * line and a VIP marker. The list given to the constructor is also the base adapter's data, and it
 * is searched again to number the rows.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareRef
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ChoseCoursewareAdapter(private val choseCoursewares: List<CoursewareRef>,  private val showSequence: Boolean =  false)
    : BaseQuickAdapter<CoursewareRef, BaseViewHolder> (R.layout.teacher_publsih_courseware_item, choseCoursewares){


    override fun convert(holder: BaseViewHolder, choseCourseware: CoursewareRef) {

        val view = holder.itemView

        val itemSequence = view.findViewById<TextView>(R.id.teacher_publish_courseware_item_sequence)
        if(showSequence){
            itemSequence.visibility = View.VISIBLE

            // The position comes from matching uniqId, not from the holder's position, so entries
            // sharing a uniqId all show the first one's number; if nothing matches, indexOfFirst
            // gives -1 and the text becomes "0.".
            val index = choseCoursewares.indexOfFirst {
                it.uniqId() == choseCourseware.uniqId()
            }

            itemSequence.text =  "${index+1}."
        }

        val itemTitle = view.findViewById<TextView>(R.id.teacher_publish_courseware_item_title)
        itemTitle.text = "(${choseCourseware.courseware.textbookName})${choseCourseware.courseware.name}"

        val secondary = view.findViewById<TextView>(R.id.teacher_publish_courseware_item_secondary)
        secondary.visibility = View.VISIBLE

        val partition = choseCourseware.partition
        val coursewarePartitionName = choseCourseware.courseware.partitionName
        // The entry's own partition takes priority over the courseware's partition name; with
        // neither, the line is removed with GONE.
        if(partition != null) {
            secondary.text = partition.name
        }
        else if (coursewarePartitionName != null) {
            secondary.text = coursewarePartitionName
        } else {
            secondary.visibility = View.GONE
        }

        val vip = view.findViewById<TextView>(R.id.courseware_vip)
        if (choseCourseware.courseware.teacherBadges.contains("vip")) {
            vip.visibility = View.VISIBLE
        }
        else{
            vip.visibility = View.GONE
        }
    }
}
