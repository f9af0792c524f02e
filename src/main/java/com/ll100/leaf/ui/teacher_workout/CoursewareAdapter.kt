/*
 * Renders a teacher's pick list of coursewares, each row showing title, VIP badge, published
 * marker, checkmark and, for test papers, a nested partition list. Selection lives in the parent
 * activity's choseCoursewares list, which this adapter and each nested PartitionAdapter change in
 * place. A tap on the title row toggles the whole-courseware entry, redraws every row, then calls
 * bridge.onComplete and onClickChildItem with the shared list.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.franmontiel.fullscreendialog.FullScreenDialogFragment
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoursewareAdapter(
    val schoolbook: Schoolbook,
    val textbook: CoursewareCategory,
    private val coursewares: List<Courseware>,
    private val homeworks: List<CoursewareDetail>,
    val parentActivity: TextbookChooseActivity,
    val onClickChildItem: (coursewareRefs: ArrayList<CoursewareRef>) -> Unit,
    val singleChoice: Boolean,
    val bridge: PublishCallback
    ) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_item, coursewares) {

    /**
     * Edits the activity's list in place: in single-choice mode it empties the list whatever the
     * argument, otherwise it drops every ref to this courseware by id, partition refs included.
     */
    private fun removeCoursewareSelection(courseware: Courseware){
        val newCoursewares = parentActivity.choseCoursewares
        if (singleChoice) {
            newCoursewares.clear()
        }else{
            newCoursewares.removeAll {
                it.courseware.id == courseware.id
            }
        }
    }

    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        bindCoursewareView(holder.itemView, courseware)
    }

    fun bindCoursewareView(convertView: View, courseware: Courseware){
        val coursewareTitle = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)
        // A null or blank creatorName shows only the name; name A with creator B shows "A - B".
        if (courseware.creatorName.isNullOrBlank()){
            coursewareTitle.text = courseware.name
        }else{
            coursewareTitle.text = courseware.name + " - " + courseware.creatorName
        }

        val vipView = convertView.findViewById<TextView>(R.id.courseware_vip)
        if (!courseware.teacherBadges.contains("vip")){
            vipView.visibility = View.GONE
        }else{
            vipView.visibility = View.VISIBLE
        }

        val publishedView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)
        // Rebuilt on each bind; the published marker shows when any homework refers to this
        // courseware id.
        val homeworkCoursewareIds = homeworks.map { it.coursewareId }
        if (homeworkCoursewareIds.contains(courseware.id)){
            publishedView.visibility = View.VISIBLE
        }else{
            publishedView.visibility = View.GONE
        }

        val checkedView = convertView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)
        // Reset first because rows are recycled; only a ref with a null partition, the whole
        // courseware, turns the check on, so a lone picked partition leaves it unchecked.
        checkedView.setImageResource(R.drawable.select_uncheck)

        for (courseRefItem in parentActivity.choseCoursewares){
            if (courseRefItem.courseware.id == courseware.id && courseRefItem.partition == null){
                checkedView.setImageResource(R.drawable.select_check)
            }
        }

        if (courseware is TestPaper) {
            val courseWareItemRecyclerView = convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_item_recycler)
            courseWareItemRecyclerView.layoutManager = LinearLayoutManager(convertView.context)
            // Gets the same choseCoursewares list object and this adapter, so partition picks and
            // whole-courseware picks share one selection.
            val partitionAdapter = PartitionAdapter(
                this,
                schoolbook, textbook,
                courseware,
                courseware.partitions,
                homeworks,
                parentActivity.choseCoursewares,
                onClickChildItem,
                singleChoice,
                bridge
            )
            courseWareItemRecyclerView.adapter = partitionAdapter
        } else {
            // Clearing the adapter keeps a recycled row from showing an earlier test paper's
            // partitions.
            convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_item_recycler).adapter = null
        }

        val tvPreview = convertView.findViewById<TextView>(R.id.teacher_preview_text)

        tvPreview.setOnClickListener {
            // Test papers open CoursewarePreviewFragment with the subject code too; others open
            // UnitTextPreviewFragment with the courseware alone.
            if (courseware is TestPaper) {
                val dialogBuilder = FullScreenDialogFragment.Builder(convertView.context)
                dialogBuilder.setTitle(courseware.name)
                dialogBuilder.setContent(CoursewarePreviewFragment::class.java, bundleOf("courseware" to courseware, "subjectCode" to schoolbook.subjectCode))
                dialogBuilder.build().show(parentActivity.supportFragmentManager, "TeacherTestPaperPublishPreviewDialog")
            } else {
                val dialogBuilder = FullScreenDialogFragment.Builder(convertView.context)
                dialogBuilder.setTitle(courseware.name)
                dialogBuilder.setContent(UnitTextPreviewFragment::class.java, bundleOf("courseware" to courseware))
                dialogBuilder.build().show(parentActivity.supportFragmentManager, "TeacherUnitTextPublishPreviewDialog")
            }

        }

        convertView.findViewById<RelativeLayout>(R.id.title_layout).setOnClickListener{
            // In single-choice mode only test papers can be picked; others get an alert and
            // nothing changes.
            if (singleChoice && !courseware.isTestPaper) {
                parentActivity.showAlertDialog("此类型课件不支持考试")
            }else{
                val newCoursewares = parentActivity.choseCoursewares
                val newCoursewareIds = newCoursewares.map { it.courseware.id }
                // The id check also matches partition-only refs, so tapping a courseware with just
                // a partition picked clears that pick and shows unchecked.
                if (newCoursewareIds.contains(courseware.id)){
                    removeCoursewareSelection(courseware)
                    checkedView.setImageResource(R.drawable.select_uncheck)
                }else{
                    // With multiple choice this removes nothing, as the id is absent; with single
                    // choice it empties the list, so picking B while A is chosen leaves one ref,
                    // to B.
                    removeCoursewareSelection(courseware)
                    newCoursewares.add(CoursewareRef(courseware, null, schoolbook.id, textbook.id))
                    checkedView.setImageResource(R.drawable.select_check)
                }

                // Rebinds every row so a checkmark cleared on another row by single choice is
                // redrawn.
                notifyItemRangeChanged(0, data.size)
                bridge.onComplete()

                onClickChildItem(newCoursewares)
            }
        }
    }
}
