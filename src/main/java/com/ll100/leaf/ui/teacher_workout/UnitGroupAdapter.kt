/*
 * Lists textbook groups under their string keys, and each row builds a nested list of that group's
 * CoursewareCategory items with TextbookListAdapter. Every nested adapter gets the same
 * choseCoursewares list, and a click in a nested list reaches onItemClick with the category at the
 * clicked position.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareRef
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class UnitGroupAdapter(
    private val groupedTextbook: Map<String, List<CoursewareCategory>>,
    private val choseCoursewares: ArrayList<CoursewareRef>,
    val onItemClick: (coursewareCategory: CoursewareCategory) -> Unit
) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.teacher_publish_select_unit_group, groupedTextbook.keys.toList()) {

  override fun convert(holder: BaseViewHolder, textbook: String) {

    var unitGroupTitleView = holder.itemView.findViewById<TextView>(
      R.id.teacher_publish_select_unit_group_title)
    unitGroupTitleView.text = textbook

    val textbookListRecycler = holder.itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_unit_group_list)

    // A key missing from the map gives an empty nested list instead of an error.
    val textbookList = groupedTextbook[textbook] ?: emptyList()
    // A new nested adapter and layout manager are made on every bind, so a recycled row always
    // shows the group it is bound to.
    val adapter = TextbookListAdapter(textbookList, choseCoursewares)
    textbookListRecycler.adapter = adapter
    textbookListRecycler.layoutManager = LinearLayoutManager(holder.itemView.context)
    adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
      override fun onItemClick(
        baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>,
        clickedView: View,
        position: Int
      ) {
        // The position is looked up in textbookList, the same list the nested adapter was built
        // from, so it points at the clicked category.
        onItemClick(textbookList[position])
      }
    })

    val divider = holder.itemView.findViewById<View>(R.id.divider_view)
    // Only the row whose key equals the last key hides its divider.
    if (textbook == data.last()) {
      divider.visibility = View.GONE
    }

  }

}
