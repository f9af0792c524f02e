/*
 * Shows one textbook category's coursewares as a list and reports the teacher's choices to the
 * host activity. newInstance puts the schoolbook, category and three lists into the arguments
 * bundle and sets editable on the field directly. onLoadData reads the bundle back into the
 * fragment's own lists and builds a CoursewareAdapter over them. That adapter sends selection
 * changes to the host TextbookChooseActivity, and it calls back through PublishCallback so the
 * list redraws. A scroll listener ties the host's pull-to-refresh and a divider to whether the
 * list sits at its top.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_publish_unit_recyle)
class PublishUnitFragment2 : BaseLeafFragment(), PublishCallback {
    companion object Factory {
        fun newInstance(
            schoolbook: Schoolbook,
            textbook: CoursewareCategory,
            homeworks: List<CoursewareDetail>,
            choseCoursewares: ArrayList<CoursewareRef>,
            coursewares: List<Courseware>,
            editable: Boolean
        ): PublishUnitFragment2 {
            val fragment = PublishUnitFragment2()
            fragment.arguments = bundleOf(
                "schoolbook" to schoolbook,
                "textbook" to textbook,
                "homeworks" to homeworks,
                "choseCoursewares" to choseCoursewares,
                "coursewares" to coursewares
            )
            // editable is not in the bundle, so it must be set before onLoadData passes it to the
            // adapter.
            fragment.editable = editable
            return fragment
        }
    }

    val recycler by bindView<RecyclerView>(R.id.swipe_recycler)
    val dividerView by bindView<View>(R.id.divider_view)

    public lateinit var textbook: CoursewareCategory
    public lateinit var schoolbook: Schoolbook
    public var editable = false

    /**
     * These lists belong to the fragment and are refilled on each onLoadData. The adapter gets the
     * same list objects, so it shows their current contents after notifyDataSetChanged.
     */
    private val homeworks = mutableListOf<CoursewareDetail>()
    private val coursewares = mutableListOf<Courseware>()
    private val choseCoursewares = ArrayList<CoursewareRef>()

    /**
     * The adapter calls this, because the fragment passes itself as the adapter's last argument.
     * Before onLoadData has run, the adapter is null and nothing is redrawn.
     */
    override fun onComplete() {
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * The list redraws each time the fragment is shown, not only when the adapter calls back.
     */
    override fun onShow() {
        onComplete()
        super.onShow()
    }

    override fun onLoadData() {
        super.onLoadData()

        // The !! and the hard casts throw if the fragment was not built through newInstance.
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        textbook = arguments!!.getSerializable("textbook") as CoursewareCategory

        homeworks.clear()
        // The as? cast with an empty fallback turns a missing or mistyped list entry into an empty
        // list instead of a crash.
        homeworks.addAll(arguments!!.getSerializable("homeworks") as? List<CoursewareDetail> ?: arrayListOf())

        choseCoursewares.clear()
        choseCoursewares.addAll(arguments!!.getSerializable("choseCoursewares") as? List<CoursewareRef> ?: arrayListOf())

        coursewares.clear()
        coursewares.addAll(arguments!!.getSerializable("coursewares") as? List<Courseware> ?: arrayListOf())

        // This fragment must be hosted by a TextbookChooseActivity, or the cast throws.
        val baseActivity = activity as TextbookChooseActivity
        recycler.adapter = CoursewareAdapter(this.schoolbook, this.textbook, coursewares, homeworks, baseActivity,
            {
                // The adapter's new selection is stored on the host, and the host recomputes the
                // estimated time from it.
                baseActivity.choseCoursewares = it
                baseActivity.showEstimateTime(baseActivity.choseCoursewares)
            },
            editable,
            this
        )
        recycler.layoutManager = LinearLayoutManager(userBaseActivity)
        recycler.adapter!!.notifyDataSetChanged()
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true when the list can still scroll up. At the top it
                // is false, so the host's refresh is enabled and the divider is invisible. After
                // scrolling down it is true, so refresh is disabled and the divider shows.
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                baseActivity.swipeRefreshLayout.isEnabled = !canScrollVertically
                dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
            }
        })
    }
}
