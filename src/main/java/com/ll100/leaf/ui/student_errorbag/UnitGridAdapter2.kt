/*
 * Supplies grid cells for a list of courseware statistics. Each cell shows the courseware name,
 * its question count with the "题" suffix, a background color taken from the name, and a check
 * icon. A click on a cell passes its courseware id to onItemClicked. The check icon is chosen from
 * coursewareIds on every getView, so the caller must notify the adapter after changing that list.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.utils.ColorUtils

class UnitGridAdapter2(context: Context, private val summary: List<CoursewareStat>, val onItemClicked: (Long) -> Unit, private val coursewareIds: List<Long>) : BaseAdapter() {

  private val inflater: LayoutInflater = LayoutInflater.from(context)

  override fun getCount(): Int {
    return summary.size
  }

  override fun getItem(position: Int): Any {
    return summary[position]
  }

  /**
   * The row position serves as the item id.
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val item = summary.get(position)

    // Inflates a new cell on each call, without using convertView.
    val view = inflater.inflate(R.layout.item_unit_grid, null)
    val holder = ViewHolder(
      itemNameTextView = view.findViewById(R.id.unit_name_text),
      countTextView = view.findViewById(R.id.count_text),
      container = view.findViewById(R.id.card_view),
      checkIcon = view.findViewById(R.id.select_icon_image)
    )
    view.setTag(holder)

    holder.checkIcon.setVisibility(View.VISIBLE)
    val coursewareName = item.coursewareName
    holder.itemNameTextView.setText(coursewareName)
    holder.countTextView.setText("${item.count} 题")

    // The background color comes from ColorUtils.colorFromName applied to the courseware name.
    val colorInt = ColorUtils.colorFromName(coursewareName)
    holder.container.setBackgroundColor(colorInt)

    // Reports the courseware id, not the position.
    view.setOnClickListener {
      onItemClicked.invoke(item.coursewareId)
    }

    // The check icon shows whether the id is currently in coursewareIds.
    if (coursewareIds.contains(item.coursewareId)) {
      holder.checkIcon.setImageResource(R.drawable.select_check)
    } else {
      holder.checkIcon.setImageResource(R.drawable.select_uncheck)
    }

    return view
  }

  /**
   * Holds the four views looked up for one cell and is stored as the view's tag.
   */
  inner class ViewHolder(
    val itemNameTextView: TextView,
    val countTextView: TextView,
    val container: RelativeLayout,
    val checkIcon: ImageView
  )
}
