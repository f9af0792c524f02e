/*
 * Lists a teacher's classes as rows that can be checked as publish targets, each showing how many
 * of the class's students will be included. On every bind selectedTargets is refilled from
 * publishTargets, so a row's check state and count come from that list. The row's click handler
 * edits selectedTargets and reports it through onClazzSelected, while picking students is handed
 * to onStudentSelected. updateSelectability greys out rows whose subject does not fit, using
 * enableItem and disableItem.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.TeachershipInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TeachershipAdapter(
    private val teachershipInfos: List<TeachershipInfo>,
    private var publishTargets: List<PublishTarget>,
    private var selectedSubjectId: Long,
    val onClazzSelected: (List<PublishTarget>, Int) -> Unit,
    val onStudentSelected: (TeachershipInfo) -> Unit
) : BaseQuickAdapter<TeachershipInfo, BaseViewHolder>(
    R.layout.item_subject_teachership_item_recycle,
    teachershipInfos
) {
    /**
     * Readable from outside but only this adapter may replace it; because convert refills it from
     * publishTargets, edits made by a click handler are overwritten by the next bind.
     */
    var selectedTargets = arrayListOf<PublishTarget>()
        private set

    override fun convert(holder: BaseViewHolder, teachershipInfo: TeachershipInfo) {
        val clazzName = holder.itemView.findViewById<TextView>(R.id.clazz_name)
        clazzName.text = teachershipInfo.clazz.fullname
        // The refill must come before updateSelectability, which reads the first selected target
        // to decide which subject stays enabled.
        selectedTargets.clear()
        selectedTargets.addAll(publishTargets)
        val selectedIcon = holder.itemView.findViewById<RelativeLayout>(R.id.clazz_selected_section)
        val checkedImg = holder.itemView.findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
        val uncheckedImg = holder.itemView.findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)
        val selectedCountText = holder.itemView.findViewById<TextView>(R.id.selected_count_text)
        val studentSelected = holder.itemView.findViewById<LinearLayout>(R.id.student_select_section)
        updateSelectability(teachershipInfo, selectedIcon, studentSelected, clazzName, holder.itemView, selectedCountText)
        // These ids are captured at bind time, and the click listener below tests against this
        // snapshot, not against the list as it is at click time.
        val selectedTeachershipIds = selectedTargets.map { it.teachershipInfo }.map { it.teachership.id }
        val teachershipId = teachershipInfo.teachership.id
        val clazz = teachershipInfo.clazz
        if (selectedTeachershipIds.contains(teachershipId)) {
            checkedImg.visibility = View.VISIBLE
            uncheckedImg.visibility = View.INVISIBLE
            // find cannot return null here, because the id check above came from the same list.
            val selectedPublishTarget = selectedTargets.find { it.teachershipInfo.teachership.id == teachershipId }!!
            // An empty studentships list counts as the whole class, e.g. a class of 30 with no
            // picked students shows 30 / 30, while 5 picked shows 5 / 30.
            if (selectedPublishTarget.studentships.isNotEmpty()) {
                selectedCountText.text = "${selectedPublishTarget.studentships.size} / ${clazz.studentshipsCount}"
            } else {
                selectedCountText.text = "${clazz.studentshipsCount} / ${clazz.studentshipsCount}"
            }
        } else {
            uncheckedImg.visibility = View.VISIBLE
            checkedImg.visibility = View.INVISIBLE
            selectedCountText.text = "0 / ${clazz.studentshipsCount}"
        }
        selectedIcon.setOnClickListener {
            if (selectedTeachershipIds.contains(teachershipId)) {
                selectedTargets.removeAll { it.teachershipInfo.teachership.id == teachershipId }
            } else {
                selectedTargets.add(PublishTarget(teachershipInfo, arrayListOf(), null))
            }
            // The index passed is the row's place in the bind-time selection, or -1 if it was not
            // selected, e.g. removing the second selected class passes 1 and adding any class
            // passes -1.
            onClazzSelected(selectedTargets, selectedTeachershipIds.indexOf(teachershipId))
        }
        studentSelected.setOnClickListener {
            onStudentSelected(teachershipInfo)
        }
        val divider = holder.itemView.findViewById<View>(R.id.divider_view)
        // The item is compared with the last data item by equality, so only a row equal to the
        // last one hides its divider.
        if (teachershipInfo == data.last()) {
            divider.visibility = View.GONE
        }
    }

    // Without a fixed subject (-1) only classes of the first selected target's subject stay enabled
    private fun updateSelectability(
        teachershipInfo: TeachershipInfo,
        selectedIcon: RelativeLayout,
        studentSelected: LinearLayout,
        clazzName: TextView,
        itemView: View,
        selectedCountText: TextView
    ) {
        val teachership = teachershipInfo.teachership
        if (selectedSubjectId == -1L) {
            // With nothing selected this name is null and every row is enabled; on this path
            // subject names, not subject ids, are compared.
            val firstSelectedSubjectName = selectedTargets.firstOrNull()?.teachershipInfo?.teachership?.subjectName

            if (firstSelectedSubjectName != null && firstSelectedSubjectName != teachership.subjectName) {
                disableItem(selectedIcon, studentSelected, clazzName, itemView, selectedCountText)
            } else {
                enableItem(selectedIcon, studentSelected, clazzName, itemView, selectedCountText)
            }
        } else {
            // With a fixed subject, a row is enabled only if its subjectId equals
            // selectedSubjectId, whatever is selected.
            if (teachership.subjectId != selectedSubjectId) {
                disableItem(selectedIcon, studentSelected, clazzName, itemView, selectedCountText)
            } else {
                enableItem(selectedIcon, studentSelected, clazzName, itemView, selectedCountText)
            }
        }
    }

    private fun enableItem(
        selectedIcon: RelativeLayout,
        studentSelected: LinearLayout,
        clazzName: TextView,
        itemView: View,
        selectedCountText: TextView
    ) {
        selectedIcon.isEnabled = true
        studentSelected.isEnabled = true
        clazzName.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_body_color))
        selectedCountText.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary_color))
    }

    private fun disableItem(
        selectedIcon: RelativeLayout,
        studentSelected: LinearLayout,
        clazzName: TextView,
        itemView: View,
        selectedCountText: TextView
    ) {
        // Only the two click areas are disabled and the text is muted; the row stays visible and
        // its check icons are left as they are.
        selectedIcon.isEnabled = false
        studentSelected.isEnabled = false
        clazzName.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_muted_color))
        selectedCountText.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_muted_color))
    }
}
