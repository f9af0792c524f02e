/*
 * Builds per-unit groups of chapters: each group shows a Unit2 name above a nested list of Chapter
 * rows, drawn by CoursewareUnitTextAdapter. The Factory prepares the data first, pruning units and
 * grouping chapters by unitId. On bind, each unit's chapters are narrowed to those that some
 * courseware of that unit points at through unitTextCode. A tapped row reports its chapter and
 * unit through onClickChildItem.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Unit2

class UnitTextGroupAdapter(
   private val units: List<Unit2>,
   private val unitListHashMap: Map<Long, List<Chapter>>,
   val onClickChildItem:(Chapter, Unit2) -> Unit,
   private val groupedCoursewares: HashMap<Long, ArrayList<Courseware>>,
   private val publishedHomeworkMapping: HashMap<Long, List<CoursewareDetail>>,
   private val userBaseActivity: AuthenticatedActivity
) : RecyclerView.Adapter<UnitTextGroupAdapter.UnitTextGroupViewHolder>() {
   companion object Factory {
      /**
       * Removes units from the caller's own mutable list in place, so the pruning is also visible
       * to whoever passed that list in.
       */
      fun create(
         units: MutableList<Unit2>,
         onClickChildItem:(Chapter, Unit2) -> Unit,
         unitTexts: List<Chapter>,
         groupedCoursewares: HashMap<Long, ArrayList<Courseware>>,
         publishedHomeworkMapping: HashMap<Long, List<CoursewareDetail>>,
         userBaseActivity: AuthenticatedActivity
      ): UnitTextGroupAdapter {
         // Drop units that have no unit texts
         units.removeAll { unit -> unitTexts.none { unitText -> unitText.unitId == unit.id } }
         // Chapters are keyed by unitId so that a bind can look them up by unit id; the !! throws
         // if any chapter has a null unitId.
         val unitTextMap = unitTexts.groupBy { unit -> unit.unitId!! }
         return UnitTextGroupAdapter(units, unitTextMap, onClickChildItem, groupedCoursewares, publishedHomeworkMapping, userBaseActivity)
      }
   }

   inner class UnitTextGroupViewHolder(itemView: View) :
      RecyclerView.ViewHolder(itemView) {
      var titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
      var listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
   }

   override fun onBindViewHolder(holder: UnitTextGroupViewHolder, position: Int) {
      val unit = units[position]
      val unitTexts = unitListHashMap[unit.id] ?: arrayListOf()
      val coursewares = groupedCoursewares[unit.id] ?: arrayListOf()
      holder.titleView.text = unit.name
      holder.listView.layoutManager = LinearLayoutManager(userBaseActivity)
      // Keeps only chapters whose code appears among this unit's courseware unitTextCode values:
      // codes [A, C] with chapters A, B and C leave A and C. A unit that has chapters but no
      // matching coursewares still shows its title above an empty list.
      val unitTextAdapter = CoursewareUnitTextAdapter(unitTexts.filter { coursewares.map { it.unitTextCode }.contains(it.code) }, publishedHomeworkMapping, coursewares)
      holder.listView.adapter = unitTextAdapter
      unitTextAdapter.setOnItemClickListener { adapter, view, position ->
         val chapter = unitTextAdapter.getItem(position)!!
         onClickChildItem(chapter, unit)
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitTextGroupViewHolder {
      val view =
         LayoutInflater.from(parent.context).inflate(R.layout.teacher_courseware_unit_group, parent, false)
      return UnitTextGroupViewHolder(view)
   }

   /**
    * Counts the units left after the Factory's pruning, so when built through create, a unit with
    * no chapters never gets a row.
    */
   override fun getItemCount() = units.size
}
