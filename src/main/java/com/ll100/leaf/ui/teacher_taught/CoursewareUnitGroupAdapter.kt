/*
 * Shows one group for each Unit2 that has a courseware list; each group is a title plus a nested
 * RecyclerView of that unit's coursewares, drawn by StudyTestCoursewareListAdapter. On bind, the
 * outer adapter looks up the unit and builds a fresh layout manager and inner adapter. It then
 * wires the inner row click so onItemClick receives both the courseware and its unit. The set of
 * groups is fixed at construction, while the courseware map and publishedHomeworkMapping are read
 * again on every bind.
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
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Unit2

class CoursewareUnitGroupAdapter(
   private val units: List<Unit2>,
   private val coursewareListHashMap: Map<Long, ArrayList<Courseware>>,
   private val publishedHomeworkMapping: HashMap<Long, List<CoursewareDetail>>,
   val onItemClick: (Courseware, Unit2) -> Unit,
   private val userBaseActivity: AuthenticatedActivity
) : RecyclerView.Adapter<CoursewareUnitGroupAdapter.CoursewareUnitGroupViewHolder>() {

   /**
    * Computed once at construction: a unit counts if its id has any list in the map, even an empty
    * one. Both onBindViewHolder positions and getItemCount index this filtered list, not units.
    */
   private val unitsWithCoursewares = units.filter {
      coursewareListHashMap[it.id] != null
   }

   inner class CoursewareUnitGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      var titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
      var listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
   }

   override fun onBindViewHolder(holder: CoursewareUnitGroupViewHolder, position: Int) {
      val unit = unitsWithCoursewares[position]

      holder.titleView.text = unit.name
      val listView = holder.listView
      // A new layout manager and inner adapter are created on every bind, because a recycled
      // holder may have shown a different unit before.
      listView.layoutManager = LinearLayoutManager(userBaseActivity)

      // The empty fallback applies only if the map no longer holds the unit's entry after
      // construction.
      val list = coursewareListHashMap[unit.id] ?: arrayListOf<Courseware>()
      val studyTestCoursewareListAdapter = StudyTestCoursewareListAdapter(list, publishedHomeworkMapping, userBaseActivity)
      listView.adapter = studyTestCoursewareListAdapter
      // The inner position indexes the inner adapter's own data, so getItem returns the clicked
      // courseware, and unit is the one captured by this bind.
      studyTestCoursewareListAdapter.setOnItemClickListener { adapter, view, position ->
         onItemClick(studyTestCoursewareListAdapter.getItem(position)!!, unit)
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoursewareUnitGroupViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.teacher_courseware_unit_group, parent, false)
      return CoursewareUnitGroupViewHolder(view)
   }

   override fun getItemCount() = unitsWithCoursewares.size

   companion object Factory {
      /**
       * Only forwards its arguments to the constructor unchanged.
       */
      fun create(
         units: List<Unit2>,
         groupedCoursewares: HashMap<Long, ArrayList<Courseware>>,
         publishedHomeworkMapping: HashMap<Long, List<CoursewareDetail>>,
         onItemClick: (Courseware, Unit2) -> Unit,
         userBaseActivity: AuthenticatedActivity
      ): CoursewareUnitGroupAdapter {
         return CoursewareUnitGroupAdapter(units, groupedCoursewares, publishedHomeworkMapping, onItemClick, userBaseActivity)
      }
   }
}
