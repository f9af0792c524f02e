/*
 * Shows one group of coursewares, with per-courseware progress, inside TextbookByGroupingActivity.
 * newInstance packs the data into arguments and sets the click callback. onLoadData reads the
 * arguments back, builds the list and attaches a scroll listener that drives the host's
 * pull-to-refresh and toolbar divider.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_study_grouping)
class TextbookByGroupingFragment : BaseLeafFragment() {

    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)

    var coursewares: List<Courseware> = ArrayList()

    /**
     * Passed unchanged to CoursewareAdapter2 together with the coursewares.
     */
    private var answerSheetMapping: Map<Long, CoursewareProgress> = HashMap()

    lateinit var onItemClicked: ((Courseware) -> Unit)

    override fun onLoadData() {
        super.onLoadData()
        // Both arguments must have been put in by newInstance; the generic element types are not
        // checked by these casts, so a wrong element type only fails when an element is used.
        coursewares = arguments!!.getSerializable("coursewares") as List<Courseware>
        answerSheetMapping = arguments!!.getSerializable("answerSheetMapping") as Map<Long, CoursewareProgress>

        recyclerView.adapter = CoursewareAdapter2(coursewares, answerSheetMapping).apply {
            // position indexes the same coursewares list that the adapter was built from.
            setOnItemClickListener { _, _, position ->
                val courseware = coursewares[position]

                // onItemClicked is lateinit and only set in newInstance; a fragment recreated by
                // the system from its arguments never sets it, so the tap then goes to the host.
                if (::onItemClicked.isInitialized) onItemClicked.invoke(courseware)
                else (activity as? TextbookByGroupingActivity)?.openCourseware(courseware)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)

        // The host must be a TextbookByGroupingActivity, otherwise this cast throws.
        val mActivity = activity as TextbookByGroupingActivity

        recyclerView.addOnScrollListener(TextbookScrollListener(mActivity))
    }

    companion object {
        fun newInstance(schoolbook: Schoolbook, textbook: CoursewareCategory,
                        coursewares: List<Courseware>, answerSheetMapping: Map<Long, CoursewareProgress>, onItemClicked: (Courseware) -> Unit): TextbookByGroupingFragment {
            return TextbookByGroupingFragment().apply {
                // The lambda cannot go into the Bundle, so only the data travels through arguments
                // and survives recreation.
                arguments = bundleOf(
                        "schoolbook" to schoolbook,
                        "textbook" to textbook,
                        "coursewares" to coursewares,
                        "answerSheetMapping" to answerSheetMapping
                )
                this.onItemClicked = onItemClicked
            }
        }
    }

    class TextbookScrollListener(private val activity: TextbookByGroupingActivity) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val canScrollUp = recyclerView.canScrollVertically(-1)
            // Pull-to-refresh on the host is enabled only while this list is at its top; after
            // scrolling down one row, canScrollVertically(-1) is true and refresh is switched off.
            activity.swipeRefreshLayout.isEnabled = !canScrollUp

            if (canScrollUp) {
                activity.dividerView.visibility = View.VISIBLE  //这里控制toolbar在滚动上去的时候下面的线显示出来不倒影
            } else {
                activity.dividerView.visibility = View.INVISIBLE
            }

        }
    }
}
