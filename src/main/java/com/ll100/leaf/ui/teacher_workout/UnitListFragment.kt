/*
 * Shows the units of a textbook that have coursewares, and passes the courseware choices back to
 * TextbookChooseActivity. onLoadData rebuilds every field from the bundle written by newInstance,
 * except selectable, which is set directly on the instance. The adapter's callback stores the
 * chosen coursewares on the activity and refreshes its estimated time. A scroll listener ties the
 * activity's pull-to-refresh and the divider to the list's scroll position.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import java.io.Serializable
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_publish_unit_recyle)
class UnitListFragment : BaseLeafFragment() {

    val recycler by bindView<RecyclerView>(R.id.swipe_recycler)
    val dividerView by bindView<View>(R.id.divider_view)

    lateinit var unitModule: Textbook
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: CoursewareCategory
    private val homeworks = mutableListOf<CoursewareDetail>()

    private val choseCoursewares = arrayListOf<CoursewareRef>()
    /**
     * Keyed by unit id; only units with a key here are listed.
     */
    private var coursewaresMapping: MutableMap<Long, List<Courseware>> = hashMapOf()

    private var selectable = false

    companion object Factory {
        fun newInstance(unitModule: Textbook, schoolbook: Schoolbook, textbook: CoursewareCategory, homeworks: List<CoursewareDetail>, choseCoursewares: ArrayList<CoursewareRef>, coursewaresMapping: MutableMap<Long, ArrayList<Courseware>>, selectable: Boolean) = UnitListFragment().apply {
            arguments = bundleOf(
                "unitModule" to unitModule,
                "schoolbook" to schoolbook,
                "textbook" to textbook,
                "homeworks" to homeworks as Serializable,
                "choseCoursewares" to choseCoursewares,
                "coursewaresMapping" to coursewaresMapping as Serializable
            )
            // selectable is not stored in the bundle, so it lives only in this field and defaults
            // to false on any instance built without this call.
            setSelectable(selectable)
        }
    }

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    override fun onShow() {
        // The safe call covers showing the fragment before onLoadData has attached an adapter.
        recycler.adapter?.notifyDataSetChanged()
        super.onShow()
    }

    override fun onLoadData() {
        super.onLoadData()
        val units = arguments!!.getSerializable("unitModule") as Textbook
        unitModule = units
        val textbookUnits = unitModule.units

        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        textbook = arguments!!.getSerializable("textbook") as CoursewareCategory
        homeworks.clear()
        // A missing or non-list argument becomes an empty list instead of throwing.
        homeworks.addAll(arguments!!.getSerializable("homeworks") as? List<CoursewareDetail> ?: mutableListOf<CoursewareDetail>())
        choseCoursewares.clear()
        choseCoursewares.addAll(arguments!!.getSerializable("choseCoursewares") as? List<CoursewareRef> ?: arrayListOf<CoursewareRef>())
        // Unlike the two lines above, this cast throws if the mapping argument is absent.
        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as MutableMap<Long, List<Courseware>>

        val activity = activity as TextbookChooseActivity

        val unitKeys = coursewaresMapping.map { it.key }
        // Filtering the textbook's units keeps their original order; for example, with units 1, 2,
        // 3 and mapping keys {3, 2}, the list becomes units 2 then 3.
        val textbookUnitsKeys = textbookUnits.filter { unitKeys.contains(it.id) }

        // The callback's list replaces activity.choseCoursewares before showEstimateTime reads it.
        recycler.adapter = CoursewareUnitAdapter(textbookUnitsKeys, schoolbook, textbook, coursewaresMapping, homeworks, choseCoursewares, activity, selectable) {
            activity.choseCoursewares = it
            activity.showEstimateTime(activity.choseCoursewares)
        }
        recycler.layoutManager = LinearLayoutManager(userBaseActivity)
        recycler.adapter!!.notifyDataSetChanged()
        // Pull-to-refresh only at the top of the list; the divider shows once the list is scrolled
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A direction of -1 asks whether the list can still scroll up, which is true
                // whenever it is not at the top.
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                activity.swipeRefreshLayout.isEnabled = !canScrollVertically
                dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
            }
        })
    }
}
