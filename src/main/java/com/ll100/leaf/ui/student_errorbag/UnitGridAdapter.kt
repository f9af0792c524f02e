/*
 * Fills a grid with one card per courseware stat. Each card shows the courseware name, the
 * question count followed by 题, and a background color computed from the name. Tapping a card
 * calls onItemClicked with that card's stat. getCount, getItem and getView all index the same
 * summary list by position.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.utils.ColorUtils

class UnitGridAdapter(context: Context, private val summary: List<CoursewareStat>, val onItemClicked: (coursewareStat: CoursewareStat) -> Unit) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Groups the three views of one cell; each built cell stores its holder as the view tag.
     */
    inner class UnitGridViewHolder(
            private val itemNameTextView: TextView,
            private val countTextView: TextView,
            private val container: RelativeLayout
    ) {
        fun getContainer(): RelativeLayout {
            return container
        }

        fun getCountText(): TextView {
            return countTextView
        }

        fun getItemNameText(): TextView {
            return itemNameTextView
        }
    }

    override fun getCount(): Int {
        return summary.size
    }

    override fun getItem(i: Int): Any {
        return summary[i]
    }

    /**
     * The id is just the position, so position 3 has id 3.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        val courseware = summary[i]
        // Each call inflates its own cell from item_unit_grid without attaching it to the parent.
        val _view = this.inflater.inflate(R.layout.item_unit_grid, null)
        val holder = UnitGridViewHolder(_view.findViewById(R.id.unit_name_text), _view.findViewById(R.id.count_text), _view.findViewById(R.id.card_view))
        _view.tag = holder
        val unitName = courseware.coursewareName

        holder.getItemNameText().text = unitName
        // For example, a count of 5 shows as "5 题".
        holder.getCountText().text = courseware.count.toString() + " 题"
        // ColorUtils.colorFromName takes only the unit name as input.
        val color = ColorUtils.colorFromName(unitName)
        holder.getContainer().setBackgroundColor(color)

        // The listener captures this position's stat, so a tap reports the courseware shown on
        // that card.
        _view.setOnClickListener {
            onItemClicked(courseware)
        }

        return _view
    }
}
