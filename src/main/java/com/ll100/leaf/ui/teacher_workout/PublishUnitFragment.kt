/*
 * Shows the units of one textbook whose coursewares can be chosen for publishing, reading its
 * inputs from the bundle built by forInstance. onLoadData restores the units, schoolbook,
 * category, homeworks, chosen coursewares and courseware mapping. It keeps only units that have a
 * mapping entry and binds them to a UnitAdapter. The adapter's selection callback stores the
 * choice on the host TextbookChooseActivity and refreshes its time estimate. A scroll listener
 * ties the activity's pull-to-refresh and a divider to whether the list sits at its top.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseLeafFragment
import java.io.Serializable
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_publish_unit_recyle)
class PublishUnitFragment: BaseLeafFragment(), PublishCallback {

    lateinit var unitModule: Textbook
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: CoursewareCategory
    /**
     * This flag is kept outside the argument bundle, so only the value set on this instance
     * through setEditable is seen.
     */
    private var editable: Boolean = false

    val recycler: RecyclerView by bindView(R.id.swipe_recycler)
    val dividerView: View by bindView(R.id.divider_view)

    private var homeworks = mutableListOf<CoursewareDetail>()
    private var choseCoursewares = arrayListOf<CoursewareRef>()
    private var coursewaresMapping: MutableMap<Long, List<Courseware>> = HashMap()

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    override fun onComplete() {
        // The ?. covers calls made before onLoadData has set an adapter.
        recycler.adapter?.notifyDataSetChanged()
    }

    override fun onShow() {
        onComplete()
        super.onShow()
    }

    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()
        unitModule = arguments!!.getSerializable("unitModule") as Textbook
        val units = unitModule.units
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        textbook = arguments!!.getSerializable("textbook") as CoursewareCategory

        homeworks.clear()
        // A missing entry leaves homeworks empty. The as? cast only checks for a List, so a value
        // of any other type is ignored.
        arguments!!.getSerializable("homeworks")?.let { serializable ->
            val moduleList = serializable as? List<CoursewareDetail>
            moduleList?.let { homeworks.addAll(moduleList) }
        }

        choseCoursewares.clear()
        @Suppress("UNCHECKED_CAST")
        (arguments!!.getSerializable("choseCoursewares") as? List<CoursewareRef>)?.let {
            choseCoursewares.addAll(it)
        }
        // Unlike the optional entries above, this hard cast requires coursewaresMapping to be
        // present and a map.
        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as MutableMap<Long, List<Courseware>>

        val activity = activity as TextbookChooseActivity
        // The mapping's keys are the ids of units that have coursewares.
        val unitDownIds = coursewaresMapping.map { entry ->
            entry.key
        }

        @Suppress("RECEIVE_NULL_TO_NOT_NULL_TYPE_PARAMETER_WARNING")
        val filteredUnits = units.filter { unitDownIds.contains(it.id) } as ArrayList<Unit2>

        // Each time the callback fires, it replaces the activity's selection with the list it
        // receives and recomputes the estimate from that list.
        recycler.adapter = UnitAdapter(activity, filteredUnits, schoolbook, textbook,
                coursewaresMapping, arrayListOf(), homeworks, choseCoursewares,editable, this) { coursewares ->
            activity.choseCoursewares = coursewares
            activity.showEstimateTime(activity.choseCoursewares)
        }

        recycler.layoutManager = LinearLayoutManager(userBaseActivity)
        recycler.adapter!!.notifyDataSetChanged()

        recycler.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true when the list is not at its top. Refresh is
                // therefore enabled only at the top, and the divider shows only after scrolling
                // down.
                val canScroll = recyclerView.canScrollVertically(-1)
                activity.swipeRefreshLayout.isEnabled = !canScroll
                dividerView.visibility = if(canScroll) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    companion object {
        /**
         * The mapping and homeworks go into the bundle as Serializable and are cast back in
         * onLoadData. editable is set directly on the new fragment, not stored in the bundle.
         */
        fun forInstance(unitModule: Textbook, schoolbook: Schoolbook, textbook: CoursewareCategory,
            homeworks: List<CoursewareDetail>, choseCoursewares: ArrayList<CoursewareRef>,
            coursewaresMapping: Map<Long, ArrayList<Courseware>>, editable: Boolean):
                PublishUnitFragment {
            val fragment = PublishUnitFragment()

            fragment.arguments = bundleOf(
                "unitModule" to unitModule,
                "schoolbook" to schoolbook,
                "textbook" to textbook,
                "homeworks" to homeworks as Serializable,
                "choseCoursewares" to choseCoursewares,
                "coursewaresMapping" to coursewaresMapping as Serializable
            )
            fragment.setEditable(editable)

            return fragment
        }
    }
}
