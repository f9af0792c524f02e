/*
 * Shows error-bag stats grouped by schoolbook in a pull-to-refresh list, fetched with
 * ErrorbagStatByUnitModulesRequest for the given semester and subject, and lets the user toggle
 * entries by id. newInstance packs the arguments and onInitialize reads them back. onLoadData
 * takes the host activity and wires the list, scrolling and refresh. onRefresh fetches the data
 * and renderStats builds the adapter. Each toggle copies the whole selection into the host's
 * unitIds and redraws the list.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.ErrorbagStatByUnitModulesRequest
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.SchoolbookUnits
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_errorbag_unit_module)
class StatsFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {
  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)
  lateinit var subject: Subject2
  /**
   * Assigned only in onLoadData, and lateinit, so onShow, toggleSelected or the scroll listener
   * throw if they run before it.
   */
  lateinit var parent: SelectQuestionContainerActivity
  private var semester: Exam? = null

  /**
   * This one list outlives refreshes, because every adapter built by renderStats gets the same
   * instance.
   */
  val selectedIds = ArrayList<Long>()

  companion object {
    fun newInstance(type: String, semester: Exam?, subject: Subject2 ): StatsFragment {
      val fragment = StatsFragment()
      fragment.arguments = bundleOf("type" to type, "semester" to semester, "subject" to subject)
      return fragment
    }
  }

  override fun onInitialize() {
    // "type" is required even though it is not read here
    arguments!!.getString("type")!!
    // A missing or non-Exam value becomes null, and then putSemesterAndSubject receives a null
    // semester id; a missing subject makes the hard cast below throw.
    semester = arguments!!.getSerializable("semester") as? Exam
    subject = arguments!!.getSerializable("subject") as Subject2
  }

  override fun onShow() {
    parent.tag = SelectQuestionContainerActivity.SourceType.unit
    super.onShow()
  }

  override fun onLoadData() {
    parent = (activity as SelectQuestionContainerActivity)
    recyclerView.layoutManager = LinearLayoutManager(activity)
    swipeRefreshLayout.setOnRefreshListener(this)
    // The posted block runs later on the UI thread, showing the spinner before the first fetch.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      refreshWhenReady()
    }

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // When scrolled down, dy>0 makes this true, so pull-to-refresh is disabled and the divider
        // shows; back at the top, refresh works again and the divider hides.
        val canScrollVertically = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = !canScrollVertically
        parent.dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
      }
    })
  }

  override fun onRefresh() {
    userBaseActivity.run {
      val request = ErrorbagStatByUnitModulesRequest()
      request.setEndpoint()
      request.putSemesterAndSubject(semester?.id, subject.id)
      // Results are delivered on the scheduler passed to T. On failure the spinner is reset
      // here.
      request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
          // On success the spinner is cleared inside renderStats rather than here.
          renderStats(it)
        }, {
          this@StatsFragment.swipeRefreshLayout.isRefreshing = false
          userBaseActivity.dismissCurrentDialog()
          userBaseActivity.showError(it)
        })
    }
  }

  private fun renderStats(t: List<SchoolbookUnits>) {
    userBaseActivity.runOnUiThread {
      // Replacing the adapter on each refresh discards old rows, while selection state carries
      // over through selectedIds.
      val adapter = SchoolbookUnitModuleStatAdapter(t, userBaseActivity, selectedIds) { toggleSelected(it) }
      recyclerView.adapter = adapter
      if (t.isEmpty()) {
        adapter.setEmptyView(userBaseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false))
      }

      swipeRefreshLayout.isRefreshing = false
    }
  }

  /**
   * Toggling 3 when selectedIds is [3,5] gives [5], and toggling 8 then gives [5,8]; the parent
   * list is replaced wholesale, so it always mirrors this list.
   */
  private fun toggleSelected(unitId: Long) {
    if (selectedIds.contains(unitId)) {
      selectedIds.remove(unitId)
    } else {
      selectedIds.add(unitId)
    }

    parent.unitIds.clear()
    parent.unitIds.addAll(selectedIds)

    // This redraws the whole list so that the rows pick up the changed selection.
    recyclerView.adapter?.notifyDataSetChanged()
  }

  private fun refreshWhenReady() {
    if (!isInitialized()) return
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }
}
