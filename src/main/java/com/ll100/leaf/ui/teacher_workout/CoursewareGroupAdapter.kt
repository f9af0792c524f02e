/*
 * Renders one row per courseware group for a teacher choosing coursewares: each row shows the
 * title of the group's first courseware, with its creator added when one is set. A preview button
 * opens that courseware in a full-screen dialog, and a nested list shows all of the group's
 * coursewares. The nested PartitionCoursewareAdapter receives the host activity's shared
 * choseCoursewares collection, the click callback and the single-select flag, so selection state
 * lives in the activity rather than in this adapter.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.franmontiel.fullscreendialog.FullScreenDialogFragment
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Schoolbook

class CoursewareGroupAdapter(
    private val schoolbook: Schoolbook,
    private val textbook: CoursewareCategory,
    private val coursewares: List<Pair<String?, List<Courseware>>>,
    private val homeworks: List<CoursewareDetail>,
    val parentActivity: TextbookChooseActivity,
    private val onClickChildItem: (ArrayList<CoursewareRef>) -> Unit,
    private val singleSelect: Boolean,
    private val parent: CoursewareUnitAdapter
) : BaseQuickAdapter<Pair<String?, List<Courseware>>, BaseViewHolder>(R.layout.item_publish_unit_text, coursewares) {

    override fun convert(holder: BaseViewHolder, entry: Pair<String?, List<Courseware>>) {
        // first() throws on an empty list, so each group must contain at least one courseware;
        // that first entry supplies both the row title and the preview.
        val courseware = entry.second.first()
        val title = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)
        val creatorName = courseware.creatorName
        if (creatorName.isNullOrBlank()) {
            title.text = courseware.name
        } else {
            title.text = "${courseware.name} - ${courseware.creatorName}"
        }
        holder.itemView.findViewById<TextView>(R.id.teacher_preview_text).setOnClickListener {
            val builderPopup = FullScreenDialogFragment.Builder(holder.itemView.context)
            builderPopup.setTitle(courseware.name)
            builderPopup.setContent(UnitTextPreviewFragment::class.java, bundleOf("courseware" to courseware))
            val popup = builderPopup.build()
            popup.show(parentActivity.supportFragmentManager, "TeacherUnitTextPublishPreviewDialog")
        }
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_item_recycler)
        // A fresh layout manager and nested adapter are set on every bind, so a recycled row never
        // keeps a previous group's items.
        recyclerView.layoutManager = LinearLayoutManager(holder.itemView.context)
        recyclerView.adapter = PartitionCoursewareAdapter(this, schoolbook, textbook, homeworks, entry.second, parentActivity.choseCoursewares, onClickChildItem, singleSelect, parent, parentActivity)
    }

}
