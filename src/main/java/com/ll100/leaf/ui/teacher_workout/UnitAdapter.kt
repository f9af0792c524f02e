/*
 * Shows one row per unit with its name over a nested CoursewareAdapter listing that unit's
 * coursewares. Each nested adapter gets the same activity, homeworks, singleChoice, bridge and
 * onClickChildItem, so a pick made under any unit lands in the activity's one choseCoursewares
 * list.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class UnitAdapter(private val userBaseActivity: TextbookChooseActivity,
                  private val units: List<Unit2>,
                  private val schoolbook: Schoolbook,
                  private val textbook: CoursewareCategory,
                  private val coursewareMapping: Map<Long, List<Courseware>>,
                  private val theOtherCoursewares: List<Courseware>,
                  private val homeworks: List<CoursewareDetail>,
                  choseCoursewares: ArrayList<CoursewareRef>,
                  private val singleChoice: Boolean,
                  private val bridge: PublishCallback,
                  private val onClickChildItem: (coursewareRefs: ArrayList<CoursewareRef>) -> Unit,
      ) : BaseQuickAdapter<Unit2, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_container, units) {

    override fun convert(holder: BaseViewHolder, unit: Unit2) {
        bindUnitView(holder.itemView, unit)
    }

    fun bindUnitView(convertView: View, unit: Unit2){
        val family_title = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_container_title)
        family_title.text = unit.name
        val recyclerView = convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)
        // A new layout manager and adapter are set on each bind, so a recycled row never keeps
        // another unit's coursewares.
        recyclerView.layoutManager = LinearLayoutManager(convertView.context)
        // A unit with no entry in coursewareMapping gets an empty list, showing its title over an
        // empty nested list.
        val coursewares = coursewareMapping[unit.id] ?: mutableListOf()
        // Items passed to convert come from units, the list given to the base adapter, so they
        // take the mapped list; a unit not in units gets theOtherCoursewares instead.
        if (units.contains(unit)){
            recyclerView.adapter = CoursewareAdapter(
                schoolbook, textbook,
                coursewares,
                homeworks,
                userBaseActivity,
                onClickChildItem,
                singleChoice,
                bridge
            )
        }else{
            recyclerView.adapter = CoursewareAdapter(
                schoolbook, textbook,
                theOtherCoursewares,
                homeworks,
                userBaseActivity,
                onClickChildItem,
                singleChoice,
                bridge
            )
        }
    }
}
