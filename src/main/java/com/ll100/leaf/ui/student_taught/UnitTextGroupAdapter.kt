/*
 * Shows one row per unit with its name and a nested list of that unit's chapters, and each chapter
 * row is bound by UnitTextItemAdapter. The create factory must be used to build it: it removes
 * every unit with no chapter from the caller's units list and groups the chapters by unitId, so
 * every unit left has an entry at bind time. Each bind passes that unit's coursewares and the
 * shared progress map to the nested adapter. A tap on a chapter reports the chapter with its unit.
 */
package com.ll100.leaf.ui.student_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Unit2

class UnitTextGroupAdapter(
        private val units: List<Unit2>,
        private val unitTextsByUnit: Map<Long, List<Chapter>>,
        val onClickChildItem: (unitText: Chapter, unit: Unit2) -> Unit,
        private val userBaseActivity: AuthenticatedActivity,
        private val coursewaresMapping: HashMap<Long, ArrayList<Courseware>>,
        private val statByCoursewareMapping: Map<Long, List<CoursewareProgress>>
) : RecyclerView.Adapter<UnitTextGroupAdapter.UnitTextGroupViewHolder>() {

    override fun onBindViewHolder(holder: UnitTextGroupViewHolder, position: Int) {
        val unit: Unit2 = units[position]
        val unitTexts: List<Chapter>? = unitTextsByUnit[unit.id]
        holder.titleView.text = unit.name

        val listView: RecyclerView = holder.listView
        listView.layoutManager = LinearLayoutManager(userBaseActivity)
        // This may be null when the unit has no coursewares, and the nested adapter then treats
        // every chapter as having none.
        val coursewares = coursewaresMapping[unit.id]
        // unitTexts!! throws if a unit has no grouped chapters, which is why create drops such
        // units first.
        val adapterChapter = UnitTextItemAdapter(unitTexts!!, coursewares, statByCoursewareMapping)
        listView.adapter = adapterChapter
        adapterChapter.setOnItemClickListener { _, _, position ->
            val unitText = adapterChapter.getItem(position)!!
            onClickChildItem(unitText, unit)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitTextGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false)
        val viewHolder = UnitTextGroupViewHolder(view)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return units.size
    }

    inner class UnitTextGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    companion object {
        fun create(
                units: MutableList<Unit2>,
                onClickChildItem: (courseware: Chapter, unit: Unit2) -> Unit,
                unitTexts: List<Chapter>,
                userBaseActivity: AuthenticatedActivity,
                coursewaresMapping: HashMap<Long, ArrayList<Courseware>>,
                statByCoursewareMapping: Map<Long, List<CoursewareProgress>>
        ): UnitTextGroupAdapter {
            // matches units that have no unit text
            class UnitNotInListPredicate(private val unitTexts: List<Chapter>) : (Unit2) -> Boolean {
                override fun invoke(unit: Unit2): Boolean {
                    val result = unitTexts.find { unitText -> unitText.unitId == unit.id }
                    return result == null
                }
            }
            // removeAll mutates the list passed in, so the caller's units list is shortened too;
            // each check scans all chapters.
            units.removeAll(UnitNotInListPredicate(unitTexts))
            val unitTextsByUnit = LinkedHashMap<Long, ArrayList<Chapter>>()
            for (unitText in unitTexts) {
                // A chapter whose unitId is null makes this throw.
                val unitId = unitText.unitId!!
                // Chapters keep their input order within each unit: chapters a (unit 3), b (unit
                // 1) and c (unit 3) give {3: [a, c], 1: [b]}, while row order still follows units.
                val list = unitTextsByUnit.getOrPut(unitId) { arrayListOf() }
                list.add(unitText)
            }

            return UnitTextGroupAdapter(units, unitTextsByUnit, onClickChildItem, userBaseActivity, coursewaresMapping, statByCoursewareMapping)
        }
    }
}
