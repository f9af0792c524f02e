/*
 * Shows a paged, pull-to-refresh list of workathoner entries for one filter, hosted inside a
 * HomeworkContainerFragment that supplies the selected subject and a refresh time. onLoadData
 * wires the adapter and listeners first; onShow then refreshes only when the container's time is
 * newer than this list's. A refresh replaces the rows and posts HomeworkStatus and
 * WorkathonerInfoCountEvent on EventBus, while loadMore appends the page before the last row's
 * rowId. Each request start cancels the stored disposable, so only the newest request delivers
 * results. Tapping an entry opens an activity chosen by its courseware type.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.WorkathonerInfoPaginationRequest
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkStatus
import com.ll100.leaf.model.WorkathonerInfo
import com.ll100.leaf.model.WorkathonerInfoCountEvent
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_taught.SpacingItemDecoration
import com.ll100.leaf.utils.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import org.joda.time.DateTime
import kotterknife.bindView

@ContentLayout(R.layout.fragment_homework_list)
class HomeworkListFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
  companion object Factory {
    fun getPageSize(): Int{
      return pageSize
    }
    
    fun newInstance(filter: String): HomeworkListFragment {
      val fragment = HomeworkListFragment()
      // onInitialize reads this "filter" argument with !!, so instances must come from
      // newInstance.
      fragment.arguments = bundleOf("filter" to filter)
      return fragment
    }
    
    /**
     * A response with fewer than 10 rows tells showPage that paging has ended.
     */
    private val pageSize = 10
  }
  
  /**
   * Rows loaded so far: cleared and refilled on refresh, appended on load more; its last rowId is
   * the cursor for the next page.
   */
  val workathoners: MutableList<WorkathonerInfo> = ArrayList()
  /**
   * The in-flight request, disposed by cancelRequest before any new request starts.
   */
  private var disposable: Disposable? = null
  lateinit var workathonerRecycleAdapter: WorkathonCardAdapter
  
  val recyclerView: RecyclerView by bindView(R.id.list)
  
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)
  
  lateinit var filter: String
  
  override fun onInitialize() {
    val args = arguments!!
    filter = args.getString("filter")!!
  }
  
  override fun onLoadData() {
    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.setLayoutManager(LinearLayoutManager(activity))
    // The dp value is converted to pixels for the current screen before building the decoration.
    recyclerView.addItemDecoration(SpacingItemDecoration(ScreenUtils.DimensionHelper.dpToPx(userBaseActivity, -45f)))
    // Entry taps go to openHomework; activity!! requires the fragment to be attached here.
    workathonerRecycleAdapter = WorkathonCardAdapter(workathoners, filter, { workathonInfo, homework -> openHomework(workathonInfo, homework) }, activity!!)
    workathonerRecycleAdapter.setLoadMoreView(LoadMoreView())
    // Reaching the list's end calls onLoadMoreRequested, which calls loadMore.
    workathonerRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
    recyclerView.setAdapter(workathonerRecycleAdapter)
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // True while the list is not at its top, so pull-to-refresh only works at the top and the
        // container's divider shows while scrolled.
        val canScrollUp = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.setEnabled(!canScrollUp)
        mainContainer.dividerView.visibility = (if (canScrollUp) View.VISIBLE else View.INVISIBLE)
      }
    })
  }
  
  override fun onShow() {
    super.onShow()
    // Null means this list never refreshed, so the first show always loads; a refresh stamped
    // before the container's time also reloads.
    val lastTime = lastRefreshTime
    // Reload unless this list is already as fresh as the container
    if (lastTime != null && lastTime >= mainContainer.lastRefreshTime) {
      return
    }
    startRefresh()
  }
  
  /**
   * configure runs last, so it can override the filter, limit and subject set here.
   */
  private fun buildRequest(configure: ((WorkathonerInfoPaginationRequest) -> Unit)?): WorkathonerInfoPaginationRequest {
    val request = WorkathonerInfoPaginationRequest()
    request.setPath()
    request.setFilter(filter)
    request.setLimit(pageSize)
    request.setSubjectId(mainContainer.selectedSubject?.id)
    configure?.invoke(request)
    return request
  }
  
  override fun onLoadMoreRequested() {
    loadMore()
  }
  
  private fun cancelRequest() {
    if (disposable != null) {
      val current = disposable!!
      if (!current.isDisposed) {
        disposable!!.dispose()
      }
    }
  }
  
  /**
   * A null list counts as 0 rows; on refresh it still replaces the adapter data, but on load more
   * nothing is added.
   */
  private fun showPage(isRefresh: Boolean, list: List<WorkathonerInfo>?) {
    var entityCount = 0
    if (list != null) {
      entityCount = list.size
    }
    if (isRefresh) {
      workathonerRecycleAdapter.setNewData(list)
    } else if (entityCount > 0) {
      workathonerRecycleAdapter.addData(list!!)
    }
    // A short page means there is nothing more to load
    if (entityCount < pageSize) {
      // With pageSize 10, a page of 7 ends paging here, while a page of exactly 10 calls
      // loadMoreComplete so one more request can follow.
      workathonerRecycleAdapter.loadMoreEnd(isRefresh)
    } else {
      workathonerRecycleAdapter.loadMoreComplete()
    }
  }
  
  private fun loadMore() {
    cancelRequest()
    // The cursor is the rowId of the last loaded row, or null when nothing is loaded yet.
    disposable = userBaseActivity.request(buildRequest({ request ->
      val lastInfo = workathoners.lastOrNull()
      val rowId = lastInfo?.rowId
      request.setSubjectId(mainContainer.selectedSubject?.id)
      request.setBeforeRowId(rowId)
    })).observeOn(AndroidSchedulers.mainThread()).subscribe({ page ->
      workathoners.addAll(page.list)
      showPage(false, page.list)
    }, { error ->
      workathonerRecycleAdapter.loadMoreFail()
      userBaseActivity.showError(error)
    })
  }
  
  private fun notifyLoadFinished(enableLoadMore: Boolean) {
    // Stops the spinner and applies the load-more flag on the UI thread.
    userBaseActivity.runOnUiThread({
      swipeRefreshLayout.setRefreshing(false)
      workathonerRecycleAdapter.setEnableLoadMore(enableLoadMore)
      workathonerRecycleAdapter.notifyDataSetChanged()
    })
  }
  
  override fun onRefresh() {
    cancelRequest()
    // Load more is off during a refresh so the footer cannot start a page request against rows
    // about to be replaced; both callbacks turn it back on.
    workathonerRecycleAdapter.setEnableLoadMore(false)
    disposable = userBaseActivity.request(buildRequest(null)).observeOn(AndroidSchedulers.mainThread()).subscribe({ page ->
      workathoners.clear()
      workathoners.addAll(page.list)
      workathonerRecycleAdapter.setEnableLoadMore(true)
      notifyLoadFinished(true)
      // Stores the container's time, so onShow skips reloading until that time advances.
      lastRefreshTime = mainContainer.lastRefreshTime
      // Both events carry the page and whether a subject is selected.
      EventBus.getDefault().post(HomeworkStatus(page, mainContainer.selectedSubject != null, lastRefreshTime!!))
      EventBus.getDefault().post(WorkathonerInfoCountEvent(page, mainContainer.selectedSubject != null))
      showPage(true, page.list)
      showEmptyViewIfNeeded()
    }, { error ->
      swipeRefreshLayout.setRefreshing(false)
      workathonerRecycleAdapter.setEnableLoadMore(true)
      userBaseActivity.showError(error)
    })
  }
  
  fun showEmptyViewIfNeeded() {
    if (workathoners.isEmpty()) {
      val inflater = userBaseActivity.layoutInflater
      val parent = recyclerView.parent as ViewGroup
      val emptyView: View = inflater.inflate(R.layout.homework_empty_view, parent, false)
      workathonerRecycleAdapter.setEmptyView(emptyView)
    }
  }
  
  /**
   * Throws if this fragment is not hosted inside a HomeworkContainerFragment.
   */
  val mainContainer: HomeworkContainerFragment
    get() {
      return parentFragment as HomeworkContainerFragment
    }
  
  var lastRefreshTime: DateTime? = null
  
  fun startRefresh() {
    // post defers until the view is ready; onRefresh is called directly because
    // setRefreshing(true) does not invoke the OnRefreshListener.
    swipeRefreshLayout.post({
      swipeRefreshLayout.setRefreshing(true)
      onRefresh()
    })
  }
  
  fun openHomework(workathonerInfo: WorkathonerInfo, homework: CoursewareDetail) {
    val subjectId = homework.schoolbook.subjectId
    // The subject is matched by the schoolbook's subjectId, and !! throws if the default subjects
    // lack it.
    userBaseActivity.session.subjects.getDefault().subscribe({ subjects ->
      val subject = subjects.find { it.id == subjectId }!!
      // Type flags are tried in this order; each match starts its activity with the same four
      // extras, and an unmatched type shows an alert.
      if (homework.isTestPaper) {
        val workathon = workathonerInfo.workathon
        val params = arrayOf<Pair<String, Any?>>("workathon" to workathon, "homework" to homework, "subject" to subject, "homeworkPaper" to workathonerInfo.findHomeworkPaper(homework.id))
        startActivity(AnkoInternals.createIntent(
            userBaseActivity,
            TestPaperActivity::class.java,
            params
        ))
      } else if (homework.isListenText) {
        val workathon = workathonerInfo.workathon
        val params = arrayOf<Pair<String, Any?>>(
            "workathon" to workathon, 
            "homework" to homework, 
            "subject" to subject, 
            "homeworkPaper" to workathonerInfo.findHomeworkPaper(homework.id)
        )
        startActivity(AnkoInternals.createIntent(
            userBaseActivity,
            ListenTextActivity::class.java,
            params
        ))
      } else if (homework.isReference) {
        val workathon = workathonerInfo.workathon
        val params = arrayOf<Pair<String, Any?>>("workathon" to workathon, "homework" to homework, "subject" to subject, "homeworkPaper" to workathonerInfo.findHomeworkPaper(homework.id))
        startActivity(AnkoInternals.createIntent(
            userBaseActivity,
            ReferenceActivity::class.java,
            params
        ))
      } else if (homework.isRepeatText) {
        val workathon = workathonerInfo.workathon
        val params = arrayOf<Pair<String, Any?>>("workathon" to workathon, "homework" to homework, "subject" to subject, "homeworkPaper" to workathonerInfo.findHomeworkPaper(homework.id))
        startActivity(AnkoInternals.createIntent(
            userBaseActivity,
            RepeatTextActivity::class.java,
            params))
      } else if (homework.isSpeechText) {
        val workathon = workathonerInfo.workathon
        val params = arrayOf<Pair<String, Any?>>("workathon" to workathon, "homework" to homework, "subject" to subject, "homeworkPaper" to workathonerInfo.findHomeworkPaper(homework.id))
        startActivity(AnkoInternals.createIntent(
            userBaseActivity,
            SpeechTextActivity::class.java,
            params
        ))
      } else {
        userBaseActivity.showAlertDialog("暂不支持此类型作业!")
      }
    }, { error ->
      userBaseActivity.showError(error)
    })
  }
}
