/*
 * Shows a teacher's workathon cards as a paged list with pull-to-refresh and load-more at the
 * bottom. onShow refreshes only when the parent container reports an update newer than
 * lastSyncTime; onRefresh reloads the first page, posts a WorkathonStat event and records the sync
 * time. Later pages go through loadNextPage, which pages by the rowId of the last loaded item.
 * Both paths share the single subscription slot, so starting one request cancels any request still
 * running.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_math.R
import com.ll100.leaf.client.WorkathonPaginationRequest
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.WorkathonInfo
import com.ll100.leaf.model.WorkathonStat
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_taught.SpacingItemDecoration
import com.ll100.leaf.utils.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime

@ContentLayout(R.layout.fragment_homework_list)
class HomeworkListFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)
  /**
   * Assigned in onLoadData, so nothing here may touch it before then.
   */
  lateinit var workathonRecycleAdapter: WorkathonCardAdapter
  /**
   * Container's lastUpdated value as of the last successful refresh; onShow compares against it to
   * skip reloads.
   */
  var lastSyncTime: DateTime? = null
  val workathons = arrayListOf<WorkathonInfo>()
  private var filter: String? = null
  /**
   * The one in-flight page or refresh request; cancelSubscription disposes it before a new one is
   * stored.
   */
  private var subscription: Disposable? = null

  val mainContainer: TeacherHomeworkContainerFragment
    get() = parentFragment as TeacherHomeworkContainerFragment

  private fun cancelSubscription() {
      val s = subscription
      if (s != null && !s.isDisposed) {
          s.dispose()
      }
  }

  /**
   * A null list counts as size 0. Fewer items than PAGE_SIZE marks the end: with PAGE_SIZE 10, a
   * 7-item page calls loadMoreEnd and stops further requests, while a full 10-item page calls
   * loadMoreComplete so another page can be requested.
   */
  private fun showWorkathons(refresh: Boolean, workathons: List<WorkathonInfo>?) {
    val size = workathons?.size ?: 0
    if (refresh) {
      this@HomeworkListFragment.workathonRecycleAdapter.setNewData(workathons)
    } else {
      if (size > 0) {
        // Skipped for an empty page, so the !! is only reached when the list is non-null.
        this@HomeworkListFragment.workathonRecycleAdapter.addData(workathons!!)
      }
    }
    if (size < PAGE_SIZE) {
        this@HomeworkListFragment.workathonRecycleAdapter.loadMoreEnd(refresh)
    } else {
        this@HomeworkListFragment.workathonRecycleAdapter.loadMoreComplete()
    }
  }

  private fun loadNextPage() {
      cancelSubscription()
      val request = createRequest {
        // Cursor is the last loaded item's rowId, or null when the list is empty.
        it.setBeforeRowId(workathons.lastOrNull()?.rowId)
      }

      subscription = userBaseActivity.request(request)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ result ->
              this@HomeworkListFragment.workathons.addAll(result.list)
              showWorkathons(false, result.list)
          }, { err ->
              this@HomeworkListFragment.workathonRecycleAdapter.loadMoreFail()
              userBaseActivity.showError(err)
          })
  }

  private fun applyRefreshing(result: Boolean) {
    // Switches to the UI thread before touching views, whatever thread calls it.
    userBaseActivity.runOnUiThread {
        this@HomeworkListFragment.swipeRefreshLayout.isRefreshing = false
        this@HomeworkListFragment.workathonRecycleAdapter.setEnableLoadMore(result)
        this@HomeworkListFragment.workathonRecycleAdapter.notifyDataSetChanged()
    }
  }

  private fun startRefresh() {
      // Posting defers the spinner and the load until the view's message queue runs, rather than
      // starting them mid-callback.
      swipeRefreshLayout.post {
          swipeRefreshLayout.isRefreshing = true
          onRefresh()
      }
  }

  /**
   * Every request carries the current filter and PAGE_SIZE as its limit; block adds per-call
   * settings such as the paging cursor.
   */
  private fun createRequest(block: ((WorkathonPaginationRequest) -> Unit)?): WorkathonPaginationRequest {
    val request = WorkathonPaginationRequest()
    request.setPath()
    request.setFilter(filter)
    request.setLimit(PAGE_SIZE)
    block?.invoke(request)
    return request
  }

  override fun onRefresh() {
    cancelSubscription()
    // Disabled for the duration of the refresh so the adapter cannot fire a page request against a
    // list that is about to be replaced.
    this@HomeworkListFragment.workathonRecycleAdapter.setEnableLoadMore(false)
    val request: WorkathonPaginationRequest = createRequest(null)
    subscription = this@HomeworkListFragment.userBaseActivity.request(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result ->
            workathons.clear()
            workathons.addAll(result.list)
            workathonRecycleAdapter.setEnableLoadMore(true)
            applyRefreshing(true)
            // Stored before the event is posted, because both the event and later onShow checks
            // use this value.
            lastSyncTime = mainContainer.lastUpdated
            EventBus.getDefault().post(WorkathonStat(result, lastSyncTime!!))
            showWorkathons(true, result.list)
            showEmptyView()
        }, { err ->
            swipeRefreshLayout.isRefreshing = false
            workathonRecycleAdapter.setEnableLoadMore(true)
            userBaseActivity.showError(err)
        })
  }

  fun openHomework(workathon: Assignment, homework: CoursewareDetail) {
    startActivity(userBaseActivity.intentFor<HomeworkMainActivity>("workathon" to workathon, "homeworkId" to homework.id))
  }

  fun showEmptyView() {
    if (workathons.isEmpty()) {
      val inflater = userBaseActivity.layoutInflater
      val parent = recyclerView.parent as ViewGroup
      val emptyView = inflater.inflate(R.layout.workathon_empty_view, parent, false)
      this@HomeworkListFragment.workathonRecycleAdapter.setEmptyView(emptyView)
    }
  }

  // Called by the adapter when the list reaches its end
  override fun onLoadMoreRequested() {
    loadNextPage()
  }

  override fun onShow() {
    super.onShow()
    // Example: if the last sync recorded 10:00 and the container still reports 10:00, nothing
    // reloads; if it reports 10:05, a refresh starts.
    if (lastSyncTime != null && lastSyncTime!! >= mainContainer.lastUpdated) {
        return
    }
    startRefresh()
  }

  override fun onInitialize() {
    val args = arguments!!
    // newInstance stores the filter with putSerializable; it is read back here as a String and may
    // be null.
    filter = args.getString("filter")
  }

  override fun onLoadData() {
    recyclerView.layoutManager = LinearLayoutManager(activity)
    swipeRefreshLayout.setOnRefreshListener(this)
    workathonRecycleAdapter = WorkathonCardAdapter(workathons, filter, { workathon, homework ->
        this@HomeworkListFragment.openHomework(workathon, homework)
    }, userBaseActivity)
    workathonRecycleAdapter.setLoadMoreView(LoadMoreView())
    workathonRecycleAdapter.setOnLoadMoreListener(this, recyclerView)

    recyclerView.adapter = workathonRecycleAdapter
    // Scrolling is tracked so pull-to-refresh is only enabled at the very top, and the container's
    // divider is only visible once the list has scrolled.
    recyclerView.addItemDecoration(SpacingItemDecoration(ScreenUtils.dp2px(userBaseActivity, -45f)))

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val scrollTop = recyclerView.canScrollVertically(-1)
            this@HomeworkListFragment.swipeRefreshLayout.isEnabled = !scrollTop
            this@HomeworkListFragment.mainContainer.dividerView.visibility = if (scrollTop) View.VISIBLE else View.INVISIBLE
        }
    })
  }

  companion object {
      /**
       * Used both as the request limit and as the threshold in showWorkathons for detecting the
       * last page.
       */
      private val PAGE_SIZE = 10

      fun newInstance(filter: String?): HomeworkListFragment {
        val fragment = HomeworkListFragment()
        val bundle = Bundle()
        bundle.putSerializable("filter", filter)
        fragment.arguments = bundle
        return fragment
      }
  }
}
