/*
 * Binds one row per chapter in a courseware list. Each row shows the chapter name, an icon when
 * any of its coursewares is a repeat or speech text, an assignment status label, and a divider
 * that is hidden on the last row. For each chapter it gathers the coursewares whose unitTextCode
 * equals the chapter code, then checks their ids against the keys of the published-homework map.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoursewareUnitTextAdapter(
    unitTexts: List<Chapter>,
    private val publishedHomeworkMapping: HashMap<Long, List<CoursewareDetail>>,
    private val coursewares: ArrayList<Courseware>?
) : BaseQuickAdapter<Chapter, BaseViewHolder>(R.layout.item_study_courseware, unitTexts) {
    override fun convert(holder: BaseViewHolder, unitText: Chapter) {
        val view = holder.itemView

        val titleTextView = view.findViewById<TextView>(R.id.courseware_unit_text_item_name)
        val iconView = view.findViewById<ImageView>(R.id.courseware_unit_text_item_icon)
        titleTextView.text = unitText.name
        val historyLayout = view.findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
        // This is null only when coursewares is null, and otherwise a new list of matches, which
        // may be empty. The first filter result serves only as a null check, because filterTo
        // builds the list again.
        val coursewareList: ArrayList<Courseware>? = coursewares?.filter {
            it.unitTextCode == unitText.code
        }?.let {
            coursewares?.filterTo(ArrayList<Courseware>()) {
                it.unitTextCode == unitText.code
            }
        }
        // The icon is reset before the loop, so a recycled row does not keep it. It is then shown
        // if at least one courseware is a repeat or speech text.
        iconView.visibility = View.GONE
        coursewareList?.forEach {
            if(it.isRepeatText || it.isSpeechText) {
                iconView.visibility = View.VISIBLE
            }
        }
        val chapterIds: List<Long> = coursewareList?.map { it.id } ?: arrayListOf()
        val statusTextView = view.findViewById<TextView>(R.id.item_have_done_text)
        // If every id is published the row shows the assigned label, if only some are it shows the
        // partly assigned label, and if none are, or the list is empty, it hides the label. For
        // example, ids [1, 2] with keys {1} show the partly assigned label.
        if(chapterIds.isNotEmpty() && publishedHomeworkMapping.keys.containsAll(chapterIds)) {
            historyLayout.visibility = View.VISIBLE
            statusTextView.text = "已布置"
        } else if(chapterIds.any { publishedHomeworkMapping.keys.contains(it) }) {
            historyLayout.visibility = View.VISIBLE
            statusTextView.text = "部分布置"
        } else {
            historyLayout.visibility = View.GONE
        }
        val dividerView = view.findViewById<View>(R.id.divider_view)
        // This compares with equals against the last element, so a chapter elsewhere that is equal
        // to it would also lose its divider.
        if(unitText == data.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
