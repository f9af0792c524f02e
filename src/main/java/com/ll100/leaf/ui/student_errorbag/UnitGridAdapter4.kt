/*
 * Backs a grid of units. Each cell shows a unit's name, the count from the summary entry whose
 * unitId matches the unit's id, and a background color computed from the name. Tapping a cell
 * passes both the unit and that summary entry to onItemClicked. The cell count comes only from
 * units, and summary is searched once per cell.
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
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitModuleSummary
import com.ll100.leaf.utils.ColorUtils

internal class UnitGridAdapter4(context: Context, private val units: List<Unit2>, private val summary: List<UnitModuleSummary>, val onItemClicked: (Unit2, UnitModuleSummary) -> Unit): BaseAdapter()  {
    private val inflater: LayoutInflater = LayoutInflater.from(context);

    inner class UnitViewHolder (val itemNameTextView: TextView,
                                val countTextView: TextView,
                                val container: RelativeLayout)

    override fun getCount(): Int {
        return units.size
    }

    override fun getItem(position: Int): Any {
        return units[position]
    }

    /**
     * The position doubles as the item id, so ids are not stable if units are reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val unit = units[position]
        // A fresh view is inflated on every call and convertView is ignored, so the holder put in
        // tag is never read back.
        val itemView = inflater.inflate(R.layout.item_unit_grid, null)
        val holder = UnitViewHolder(
            itemView.findViewById(R.id.unit_name_text),
            itemView.findViewById(R.id.count_text),
            itemView.findViewById(R.id.card_view)
        )
        itemView.tag = holder

        holder.itemNameTextView.text = unit.name
        // This throws if no summary entry has this unit's id. With duplicates, the first match
        // wins.
        val module = summary.firstOrNull {
            it.unitId == unit.id
        }!!
        // For example, a count of 12 displays as "12题".
        holder.countTextView.text = "${module.count}题"

        val backgroundColor = ColorUtils.colorFromName(unit.name);
        holder.container.setBackgroundColor(backgroundColor)

        itemView.setOnClickListener {
            onItemClicked(unit, module)
        }
        return itemView
    }
}
