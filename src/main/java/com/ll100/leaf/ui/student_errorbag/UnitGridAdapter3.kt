/*
 * Plain BaseAdapter for a grid of units, one cell per item in units. Each cell shows the unit
 * name, the count from its matching summary entry, a background color taken from the name, and a
 * checked or unchecked icon depending on whether the unit id is in selectedUnitIds. Tapping a cell
 * passes the unit id to onItemClicked; nothing here changes the selection, so icons only reflect
 * the list given at construction.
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
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitModuleSummary
import com.ll100.leaf.utils.ColorUtils

class UnitGridAdapter3(context: Context, private val units: List<Unit2>,
                       private val summary: List<UnitModuleSummary>,
                       val onItemClicked: (Long) -> Unit,
                       private val selectedUnitIds: List<Long>) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return units.size
    }

    override fun getItem(position: Int): Any {
        return units[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids are not stable if the units list changes order.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val unit = units[position]
        // convertView is ignored and a new cell is inflated on every call; with a null parent the
        // root's layout_ attributes are not applied. The holder stored in the tag is not read back
        // anywhere here.
        val item = inflater.inflate(R.layout.item_unit_grid, null)
        val view = UnitViewHolder(item.findViewById(R.id.unit_name_text), item.findViewById(R.id.count_text),
                item.findViewById(R.id.card_view), item.findViewById(R.id.select_icon_image))
        item.tag = view
        view.checkIcon.visibility = View.VISIBLE

        val unitName = unit.name
        view.getItemNameView().text = unitName
        // Requires a summary entry for every unit: a unit without one throws a
        // NullPointerException. UnitModuleStatAdapter filters units to those with entries before
        // building this adapter; if several entries share a unit id, the first one's count is
        // shown.
        val unitData = summary.find { it.unitId == unit.id }!!
        view.getCountView().text = "${unitData.count}题"
        // Background color is derived from the unit name
        val color = ColorUtils.colorFromName(unitName)
        view.getContainer().setBackgroundColor(color)

        item.setOnClickListener {
            onItemClicked(unit.id)
        }

        // Membership is by unit id, e.g. selectedUnitIds [4, 9] checks units 4 and 9 and leaves
        // all others unchecked.
        if (selectedUnitIds.contains(unit.id)) {
            view.checkIcon.setImageResource(R.drawable.select_check)
        } else {
            view.checkIcon.setImageResource(R.drawable.select_uncheck)
        }

        return item
    }

    /**
     * Holds the four views of one cell; it keeps no adapter state.
     */
    inner class UnitViewHolder(private val itemNameTextView: TextView, private val countTextView: TextView, private val container: RelativeLayout, val checkIcon: ImageView) {
        fun getItemNameView(): TextView {return itemNameTextView}
        fun getCountView(): TextView {return countTextView}
        fun getContainer(): RelativeLayout {return container}
    }
}
