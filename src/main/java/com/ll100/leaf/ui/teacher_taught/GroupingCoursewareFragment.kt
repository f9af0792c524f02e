/*
 * Shows a list of coursewares in a RecyclerView and reports the tapped item back through a
 * callback. The factory puts the schoolbook, textbook, coursewares and homework mapping in the
 * fragment arguments and sets the callback directly on the instance. onLoadData reads the list and
 * mapping back, builds the adapter and wires clicks to onItemClicked. A scroll listener turns the
 * host activity's pull-to-refresh and divider on or off depending on whether the list is at its
 * top.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_teacher_study_grouping)
class GroupingCoursewareFragment(): BaseLeafFragment() {

	/**
	 * Replaced in onLoadData by the list from the arguments; clicks index into it by adapter
	 * position.
	 */
	var coursewares: List<Courseware> = arrayListOf()
		private set

	private var homeworkMapping: Map<Long, List<CoursewareDetail>> = HashMap()

	/**
	 * Set by newInstance and not kept in the arguments bundle.
	 */
	lateinit var onItemClicked: (courseware: Courseware) -> Unit

	companion object Factory {
		fun newInstance(schoolbook: Schoolbook, textbook: CoursewareCategory, coursewares: List<Courseware>,
		                homeworkMapping: Map<Long, List<CoursewareDetail>>, onItemClicked: (courseware: Courseware) -> Unit): GroupingCoursewareFragment {

			val args = bundleOf(
					"schoolbook" to schoolbook,
					"textbook" to textbook,
					"coursewares" to coursewares,
					"homeworkMapping" to homeworkMapping)

			val fragment = GroupingCoursewareFragment()
			fragment.arguments = args
			fragment.onItemClicked = onItemClicked
			return fragment
		}
	}

	override fun onLoadData() {
		super.onLoadData()
		// Reads the serialized values written by newInstance, so the fragment must be created
		// through that factory.
		this.coursewares = arguments!!.getSerializable("coursewares") as List<Courseware>
		this.homeworkMapping = arguments!!.getSerializable("homeworkMapping") as Map<Long, List<CoursewareDetail>>

		var adapter = CoursewareListAdapter(coursewares, homeworkMapping)
		recyclerView.adapter = adapter
		recyclerView.layoutManager = LinearLayoutManager(activity)

		// The position indexes the same list the adapter was built from, so item and courseware
		// stay aligned.
		adapter.setOnItemClickListener { adapter, view, position ->
			var courseware = this@GroupingCoursewareFragment.coursewares[position]
			onItemClicked(courseware)
		}

		// The host must be a TextbookByGroupingActivity, or this cast throws.
		val ctx = this.activity as TextbookByGroupingActivity
		recyclerView.addOnScrollListener(GroupingScrollListener(ctx))
	}

	class GroupingScrollListener(private val ctx: TextbookByGroupingActivity) : RecyclerView.OnScrollListener() {
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

			// 向上滚动
			val canScrollUp = recyclerView.canScrollVertically(-1)
			// canScrollVertically(-1) is false only at the top: there refresh is enabled and the
			// divider hidden, while scrolled down refresh is off and the divider shows.
			ctx.swipeRefreshLayout.isEnabled = !canScrollUp
			val visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
			ctx.dividerView.visibility = visibility
		}
	}

	val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)

}
