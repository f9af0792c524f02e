/*
 * Lists a textbook's units with their coursewares and homework status inside
 * TextbookByUnitActivity. It needs that host because onLoadData casts the activity to it.
 * newInstance stores the textbook and both maps in the arguments bundle and sets the click
 * callback directly on the fragment. onLoadData reads them back and builds a
 * CoursewareUnitGroupAdapter on the main thread. Scroll events switch the host's pull-to-refresh
 * and divider on or off.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.Serializable
import lib.common.layout.ContentLayout
import org.jetbrains.anko.bundleOf

@ContentLayout(R.layout.fragment_study_unit_module)
class TextbookUnitFragment : BaseLeafFragment() {
    val recyclerView by bindView<RecyclerView>(R.id.list)
    /**
     * This is assigned by newInstance outside the arguments bundle, and it must be set before any
     * item is clicked.
     */
    lateinit var onItemClick: (courseware: Courseware) -> Unit
    lateinit var unitModule: Textbook
    /**
     * These start empty and are replaced in onLoadData by the maps that newInstance stored.
     */
    private var coursewaresMapping: HashMap<Long, ArrayList<Courseware>> = HashMap()
    private var homeworkMapping: HashMap<Long, List<CoursewareDetail>> = HashMap()

    override fun onLoadData() {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val activity = activity as TextbookByUnitActivity
        recyclerView.addOnScrollListener(ScrollVisibilityListener(activity))
        unitModule = arguments!!.getSerializable("unitModule") as Textbook
        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
        homeworkMapping = arguments!!.getSerializable("homeworkMapping") as HashMap<Long, List<CoursewareDetail>>
        // The single-item Observable only moves adapter creation onto the main thread, and any
        // failure there goes to showError.
        Observable.just("OK")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ( {
                // The adapter callback drops the unit argument, so only the courseware reaches
                // onItemClick.
                val adapter = CoursewareUnitGroupAdapter.create(unitModule.units, coursewaresMapping, homeworkMapping, { courseware, unit -> onItemClick(courseware) }, userBaseActivity)
                recyclerView.adapter = adapter
                adapter.notifyDataSetChanged()
            }, {
                userBaseActivity.showError(it)
            })
    }

    companion object Factory {
        fun newInstance(unitModule: Textbook, coursewaresMapping: Map<Long, ArrayList<Courseware>>, homeworkMapping: Map<Long, List<CoursewareDetail>>, onItemClick: (courseware: Courseware) -> Unit): TextbookUnitFragment {
            val fragment = TextbookUnitFragment()
            val args = bundleOf(
                "unitModule" to unitModule,
                "coursewaresMapping" to coursewaresMapping as Serializable,
                "homeworkMapping" to homeworkMapping as Serializable
            )
            fragment.arguments = args
            fragment.onItemClick = onItemClick
            return fragment
        }
    }

    class ScrollVisibilityListener(private val activity: TextbookByUnitActivity): RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // canScrollVertically(-1) is true when the list is not at its top. At the top,
            // pull-to-refresh is enabled and the divider is hidden. Once the list is scrolled
            // down, refresh is disabled and the divider shows.
            val canScrollVertically = recyclerView.canScrollVertically(-1)
            activity.swipeRefreshLayout.isEnabled = !canScrollVertically
            activity.dividerView.visibility = if(canScrollVertically) View.VISIBLE else View.INVISIBLE
        }
    }
}
