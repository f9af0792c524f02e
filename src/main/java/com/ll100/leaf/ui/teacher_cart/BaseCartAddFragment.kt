/*
 * Drives a paged, pull-to-refresh list of question boxes that a teacher can add to a cart, with
 * subclasses supplying the actual request. A refresh or load-more fetches a page of boxes from
 * requestQuestionBoxes, records it in loadedPages and questionBoxes, and groups it through
 * groupBySuite into CartDraft entries for CartAddAdapter. The last loaded page sets both the
 * cursor for the next page and whether more pages exist. Each new request disposes the one still
 * running, so only the latest subscription updates the list.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Rows
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotterknife.bindView

open class BaseCartAddFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

  /**
   * Page limit sent by subclasses; a page shorter than this marks the end of the list.
   */
  val pageSize = 10

  /**
   * Filter selections that changeSchoolbook clears before reloading.
   */
  var interpretation: Unit2? = null
  var suiteDetail: Textbook? = null
  var selectedUnit: QuestionCategory? = null
  var courseware: Courseware? = null

  lateinit var cartAddFilterRecycleAdapter: CartAddAdapter
  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
  val recyclerView by bindView<RecyclerView>(R.id.recyclerview)
  val dividerView by bindView<View>(R.id.divider_view)

  var knowledges: List<KnowledgePoint> = ArrayList()

  private var request: Disposable? = null

  /**
   * Pages in arrival order; the last one gives the next cursor (rowId) and, through its size,
   * whether loading can continue.
   */
  val loadedPages = mutableListOf<Rows<QuestionInterpretation>>()

  /**
   * Every box loaded since the last refresh; an empty list makes showEmptyView install the
   * placeholder.
   */
  val questionBoxes = mutableListOf<QuestionInterpretation>()

  /**
   * Entries handed to the adapter: after a refresh it holds all drafts, after a load-more only the
   * newest page's drafts.
   */
  var cartQuestions: MutableList<CartDraft> = mutableListOf()

  lateinit var schoolbook: Schoolbook

  /**
   * Disposing the running request keeps a slow older response from overwriting a newer refresh or
   * page.
   */
  private fun cancelRequest() {
    if (request != null && !request!!.isDisposed) {
      request!!.dispose()
    }
  }

  private fun populateCart(reset: Boolean) {
    val size = cartQuestions.size
    if (reset) {
      cartAddFilterRecycleAdapter.setNewData(cartQuestions)
    } else if (size > 0) {
      cartAddFilterRecycleAdapter.addData(cartQuestions)
    }

    // With pageSize 10, a last page of 7 rows calls loadMoreEnd while 10 rows calls
    // loadMoreComplete and allows another request; on a reset the end footer is hidden.
    if ((loadedPages.lastOrNull()?.data?.size ?: 0) < pageSize) {
      cartAddFilterRecycleAdapter.loadMoreEnd(reset)
    } else {
      cartAddFilterRecycleAdapter.loadMoreComplete()
    }
  }

  /**
   * Stops the spinner and sets whether load-more stays active, then redraws the whole list.
   */
  private fun finishLoading(hasMore: Boolean) {
    userBaseActivity.runOnUiThread {
      swipeRefreshLayout.isRefreshing = false
      cartAddFilterRecycleAdapter.setEnableLoadMore(hasMore)
      cartAddFilterRecycleAdapter.notifyDataSetChanged()
    }
  }

  override fun onRefresh() {
    cancelRequest()
    // Load-more is off while the first page loads, so a scroll cannot start a competing page
    // request.
    cartAddFilterRecycleAdapter.setEnableLoadMore(false)

    request = requestQuestionBoxes()
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate {
        // Runs after success, after error, and when the subclass returns an empty Observable that
        // completes without rows.
        showEmptyView()
        swipeRefreshLayout.isRefreshing = false
      }
      .subscribe(Consumer { rows ->
        loadedPages.clear()
        loadedPages.add(rows)

        questionBoxes.clear()
        questionBoxes.addAll(rows.data)
        cartQuestions.clear()
        cartQuestions.addAll(groupBySuite(rows.data))

        // A refresh replaces every page, adapter entry and box with this single first page.
        cartAddFilterRecycleAdapter.setEnableLoadMore(true)
        finishLoading(true)
        populateCart(true)
      }, Consumer {
        // Re-enabled after a failure so the user can still page or retry.
        cartAddFilterRecycleAdapter.setEnableLoadMore(true)
        userBaseActivity.showError(it)
      })
  }

  /**
   * Clears every filter so the old selections cannot be combined with the new schoolbook, then
   * reloads.
   */
  open fun changeSchoolbook(schoolbook: Schoolbook) {
    this.schoolbook = schoolbook

    knowledges = ArrayList()
    interpretation = null
    suiteDetail = null
    selectedUnit = null
    courseware = null

    refreshData()
  }

  // Boxes without a suite are keyed by -1 and become one cart entry each.
  fun groupBySuite(questionBoxes: ArrayList<QuestionInterpretation>): List<CartDraft> {
    val results = mutableListOf<CartDraft>()
    // mutableMapOf keeps insertion order, so boxes A (suite 5), B (no suite), C (suite 5) give one
    // draft for suite 5 holding A and C, then one draft for B.
    val all = mutableMapOf<Long, MutableList<QuestionInterpretation>>()
    for (box in questionBoxes) {
      val suiteId = box.suite?.id ?: -1L
      val boxes = all[suiteId] ?: mutableListOf()
      boxes.add(box)
      all[suiteId] = boxes
    }

    for (entry in all) {
      if (entry.key != -1L) {
        results.add(
          CartDraft().apply {
            paper = entry.value.first().suite
            questions = entry.value.map { it.question }
            questionDetails = entry.value.flatMap { it.interpretation.questionDetails }
            setPaperInfo(entry.value.first().interpretation.findSuiteDetail(entry.key))
          }
        )
      } else {
        for (item in entry.value) {
          results.add(
            CartDraft().apply {
              questions = listOf(item.question)
              questionDetails = item.interpretation.detailsById(questions)
            }
          )
        }
      }
    }

    return results
  }

  /**
   * Default yields no rows; subclasses override it, and afterRowId is null on a refresh and the
   * last page's rowId when paging.
   */
  open fun requestQuestionBoxes(afterRowId: String? = null): Observable<Rows<QuestionInterpretation>> {
    return Observable.empty()
  }

  override fun onLoadMoreRequested() {
    cancelRequest()

    // Null when nothing has loaded yet, which requests the first page again.
    val lastId = loadedPages.lastOrNull()?.rowId
    request = requestQuestionBoxes(lastId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer { rows ->
        loadedPages.add(rows)
        questionBoxes.addAll(rows.data)

        // Only this page's drafts are appended, so boxes of one suite split across two pages
        // appear as two entries.
        cartQuestions = groupBySuite(rows.data) as MutableList<CartDraft>
        populateCart(false)
      }, Consumer {
        cartAddFilterRecycleAdapter.loadMoreFail()
        userBaseActivity.showError(it)
      })
  }

  /**
   * Uses the same empty layout that onLoadData installs when the adapter is created.
   */
  fun showEmptyView() {
    if (questionBoxes.isEmpty()) {
      val view = userBaseActivity.layoutInflater.inflate(R.layout.filter_empty_view, recyclerView.parent as ViewGroup, false)
      cartAddFilterRecycleAdapter.setEmptyView(view)
    }
  }

  open fun refreshData() {
    // Posting defers the refresh until the current call returns, so onLoadData has created the
    // adapter before onRefresh uses it.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onLoadData() {
    super.onLoadData()

    // Both newInstance factories store the schoolbook under this key.
    schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook

    recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
    swipeRefreshLayout.setOnRefreshListener(this)
    refreshData()

    cartAddFilterRecycleAdapter = CartAddAdapter(cartQuestions, userBaseActivity, schoolbook).apply {
      setLoadMoreView(LoadMoreView())
      setOnLoadMoreListener(this@BaseCartAddFragment, recyclerView)

      if (cartQuestions.isEmpty()) {
        setEmptyView(userBaseActivity.layoutInflater.inflate(R.layout.filter_empty_view, recyclerView.parent as ViewGroup, false))
      }
    }
    recyclerView.adapter = cartAddFilterRecycleAdapter
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The list is at the top when it cannot scroll up; only then may a swipe refresh, and the
        // divider shows once content is scrolled.
        val canRefresh = !recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = canRefresh
        dividerView.visibility = if (canRefresh) View.INVISIBLE else View.VISIBLE
      }
    })
  }
}
