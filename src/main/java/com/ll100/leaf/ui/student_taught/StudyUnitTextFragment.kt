/*
 * Lists a textbook's units together with their unit texts through a UnitTextGroupAdapter, and
 * reports a tapped chapter to onItemClick. create fills the fields before onLoadData reads them.
 * The host must be a TextbookByUnitTextActivity, whose refresh layout and divider follow the
 * list's scroll position.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import java.util.ArrayList
import java.util.HashMap
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_study_unit_module)
class StudyUnitTextFragment: BaseLeafFragment() {
    lateinit var unitModule: Textbook
    lateinit var onItemClick: ((unitText: Chapter) -> Unit)
    var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
    /**
     * Defaults to an empty list, so the adapter gets no unit texts unless create supplies them.
     */
    var unitTexts: List<Chapter> = mutableListOf()
    val recyclerView: RecyclerView by bindView(R.id.list)

    /**
     * Progress entries grouped under a Long key, passed to the adapter unchanged.
     */
    var statByCoursewareMapping: Map<Long, List<CoursewareProgress>> = hashMapOf()


    /**
     * Builds the adapter from a new list made by toMutableList, so the adapter's unit list and
     * unitModule.units are separate objects. The unit argument of the tap callback is dropped.
     */
    override fun onLoadData() {
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Throws ClassCastException under any other host activity. The listener captures this
        // local rather than the fragment's own property.
        val activity = (activity as TextbookByUnitTextActivity)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 列表滚动到顶部时才允许下拉刷新
                val lastStatusOfCanScroll = recyclerView.canScrollVertically(-1)
                // Refresh is allowed only when canScrollVertically(-1) is false, which means the
                // first row is at the top. The divider appears once the list has scrolled down.
                activity.swipeRefreshLayout.isEnabled = !lastStatusOfCanScroll
                activity.dividerView.visibility = if (lastStatusOfCanScroll) View.VISIBLE else View.GONE
            }
        })

        // Argument order differs from UnitGroupAdapter: unit texts come before the
        // activity, the courseware mapping and the progress map after it.
        recyclerView.adapter = UnitTextGroupAdapter.create(
            unitModule.units.toMutableList(),
            { unitText, unit -> onItemClick(unitText) },
            unitTexts,
            userBaseActivity,
            coursewaresMapping,
            statByCoursewareMapping
        )
        val adapter = recyclerView.adapter as UnitTextGroupAdapter
        adapter.notifyDataSetChanged()
    }

    companion object {
        fun create(
            unitModule: Textbook,
            coursewaresMapping: Map<Long, ArrayList<Courseware>>,
            unitTexts: List<Chapter>,
            statByCoursewareMapping: Map<Long, List<CoursewareProgress>>,
            onItemClick: ((unitText: Chapter) -> Unit)
        ): StudyUnitTextFragment {
            val fragment = StudyUnitTextFragment()
            fragment.unitModule = unitModule
            // Throws unless the caller passes a HashMap.
            fragment.coursewaresMapping = coursewaresMapping as HashMap<Long, ArrayList<Courseware>>
            fragment.unitTexts = unitTexts
            fragment.onItemClick = onItemClick
            fragment.statByCoursewareMapping = statByCoursewareMapping
            return fragment
        }
    }
}
