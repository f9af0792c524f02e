/*
 * Shows a textbook's units in a vertical list by handing the units, the per-courseware progress
 * map and the courseware mapping to a UnitGroupAdapter. create fills the fields that onLoadData
 * later reads. The host must be a TextbookByUnitActivity, whose refresh layout and divider follow
 * the list's scroll position. The adapter reports a tap as a courseware plus its unit, and only
 * the courseware is passed on to onItemClick.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import java.util.ArrayList
import java.util.HashMap
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_study_unit_module)
class StudyTestUnitFragment: BaseLeafFragment() {
    /**
     * Lateinit: if onLoadData reads it before create has set it, Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var unitModule: Textbook
    lateinit var onItemClick: (courseware: Courseware) -> Unit
    var stats: Map<Long, CoursewareProgress> = HashMap()
    var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
    val recyclerView: RecyclerView by bindView(R.id.list)


    override fun onLoadData() {
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // The cast throws ClassCastException unless the host is a TextbookByUnitActivity. Inside
        // the listener, this local hides the fragment's own activity property.
        val activity = (activity as TextbookByUnitActivity)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 列表滚动到顶部时才允许下拉刷新
                val lastStatusOfCanScroll = recyclerView.canScrollVertically(-1)
                // canScrollVertically(-1) is true while rows are hidden above, so refresh is
                // enabled only at the top, and the divider shows only once the list has moved
                // down.
                activity.swipeRefreshLayout.isEnabled = !lastStatusOfCanScroll
                activity.dividerView.visibility = if (lastStatusOfCanScroll) View.VISIBLE else View.GONE
            }
        })
        recyclerView.adapter = UnitGroupAdapter.create(
            unitModule.units,
            { courseware, unit -> onItemClick(courseware) },
            stats,
            coursewaresMapping,
            userBaseActivity,
        )
        val adapter = recyclerView.adapter as UnitGroupAdapter
        adapter.notifyDataSetChanged()
    }

    companion object {
        fun create(
            unitModule: Textbook,
            StatByCourseware: Map<Long, CoursewareProgress>,
            coursewaresMapping: Map<Long, ArrayList<Courseware>>,
            onItemClick: ((courseware: Courseware) -> Unit)
        ): StudyTestUnitFragment {
            val fragment = StudyTestUnitFragment()
            fragment.unitModule = unitModule
            fragment.stats = StatByCourseware
            // Callers must pass a HashMap, because any other Map implementation makes this cast
            // throw.
            fragment.coursewaresMapping = coursewaresMapping as HashMap<Long, ArrayList<Courseware>>
            fragment.onItemClick = onItemClick
            return fragment
        }
    }
}
