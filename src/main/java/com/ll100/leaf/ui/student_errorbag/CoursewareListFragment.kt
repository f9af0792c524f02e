/*
 * Loads error-bag statistics grouped by textbook for one semester and subject, and shows them in a
 * pull-to-refresh list whose coursewares can be toggled on and off. newInstance stores the
 * arguments that onInitialize reads. onLoadData binds the host SelectQuestionContainerActivity,
 * wires the listeners and posts the first refresh. Each toggle mirrors selectedIds into the host's
 * coursewareIds.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.ErrorbagStatByTextbooksRequest
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.TextbookSummary
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_errorbag_unit_module)
class CoursewareListFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {
  private val recyclerViewDelegate = bindView<RecyclerView>(
      R.id.list
  )
  private val swipeRefreshLayoutDelegate = bindView<SwipeRefreshLayout>(
      R.id.errorbag_swipe_refresh_layout
  )

  /**
   * When null, a null semester id is sent with the request.
   */
  private var semester: Exam? = null
  lateinit var subject: Subject2

  /**
   * Set in onLoadData; onShow and toggleCourseware depend on it.
   */
  lateinit var parent: SelectQuestionContainerActivity

  val recyclerView: RecyclerView by recyclerViewDelegate
  val swipeRefreshLayout: SwipeRefreshLayout by swipeRefreshLayoutDelegate

  /**
   * Shared with the adapter, which reads it to draw check state, so it keeps the selection across
   * refreshes.
   */
  val selectedIds = arrayListOf<Long>()

  companion object Factory {
    // semester may be null; both values are read back with getSerializable.
    fun newInstance(type: String, semester: Exam?, subject: Subject2): CoursewareListFragment {
      val fragment = CoursewareListFragment()
      fragment.arguments = bundleOf(
          "type" to type,
          "semester" to semester,
          "subject" to subject
      )
      return fragment
    }
  }

  /**
   * Replaces the adapter on each call and attaches the empty view only when the summary is empty.
   */
  private fun showCoursewares(summary: ArrayList<TextbookSummary>) {
    userBaseActivity.runOnUiThread {
      val textbookStatAdapter = SchoolbookTextbookStatAdapter(summary, userBaseActivity, selectedIds, this::toggleCourseware)
      recyclerView.adapter = textbookStatAdapter
      if (summary.isEmpty()) {
        val emptyView = userBaseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
        textbookStatAdapter.setEmptyView(emptyView)
      }
    }
  }

  /**
   * Example: with selectedIds [7], toggling 7 leaves [] and toggling 9 then gives [9]. The host's
   * list is overwritten, and the whole list is redrawn.
   */
  private fun toggleCourseware(coursewareId: Long) {
    if (selectedIds.contains(coursewareId)) {
      selectedIds.remove(coursewareId)
    } else {
      selectedIds.add(coursewareId)
    }

    parent.coursewareIds.clear()
    parent.coursewareIds.addAll(selectedIds)

    recyclerView.adapter?.notifyDataSetChanged()
  }

  /**
   * Both handlers stop the spinner before showing results or the error, so it stops whether the
   * request succeeds or fails.
   */
  override fun onRefresh() {
    val request = ErrorbagStatByTextbooksRequest()
    request.setEndpoint()
    request.putSemesterAndSubject(semester?.id, subject.id)

    userBaseActivity.request(request)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer { error ->
        swipeRefreshLayout.setRefreshing(false)
        showCoursewares(error)
      }, Consumer { t ->
        swipeRefreshLayout.setRefreshing(false)
        userBaseActivity.showError(t)
      })
  }

  /**
   * Skips the request until the base fragment reports itself initialized.
   */
  private fun refreshIfReady() {
    if (!isInitialized()) return
    onRefresh()
  }

  override fun onShow() {
    // Marks the courseware source on the host before the base class handles the show.
    parent.tag = SelectQuestionContainerActivity.SourceType.courseware
    super.onShow()
  }

  override fun onInitialize() {
    // getString with !! throws if "type" is missing. A missing semester becomes null through as?,
    // while a missing subject makes the cast throw.
    val type = arguments!!.getString("type")!!
    semester = arguments!!.getSerializable("semester") as? Exam
    subject = arguments!!.getSerializable("subject") as Subject2
  }

  override fun onLoadData() {
    // Throws ClassCastException under any other activity.
    parent = activity as SelectQuestionContainerActivity

    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.layoutManager = LinearLayoutManager(activity)

    // Deferred with post so the spinner shows once the view is attached.
    swipeRefreshLayout.post {
      swipeRefreshLayout.setRefreshing(true)
      refreshIfReady()
    }

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Pull-to-refresh only works while the list is at its top
        var canScrollVertically = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.setEnabled(!canScrollVertically)
        // The divider is visible only while the list is scrolled away from its top.
        parent.dividerView.setVisibility(if (canScrollVertically) View.VISIBLE else View.INVISIBLE)
      }
    })
  }

}
