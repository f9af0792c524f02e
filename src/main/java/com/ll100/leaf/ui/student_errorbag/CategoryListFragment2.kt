/*
 * Fetches error-bag statistics for one semester and subject, groups the returned question
 * categories by their group name, and shows the groups in a pull-to-refresh list where tapping a
 * category toggles its selection. onInitialize reads the arguments written by newInstance, and
 * onLoadData binds the host SelectQuestionContainerActivity, wires the refresh and scroll
 * listeners and posts the first refresh. onRefresh requests, groups and passes the result to
 * showCategories. Each toggle copies selectedIds into the host's categoryIds, so the host holds
 * the same selection as this list.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.ErrorBagStatRequest
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_errorbag_unit_module)
class CategoryListFragment2  : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {
  private val recyclerViewDelegate = bindView<RecyclerView>(
        R.id.list
    )
  private val swipeRefreshLayoutDelegate = bindView<SwipeRefreshLayout>(
        R.id.errorbag_swipe_refresh_layout
    )

  /**
   * Optional; when it is null, a null semester id goes into the request.
   */
  private var semester: Exam? = null
  lateinit var subject: Subject2
  /**
   * Assigned in onLoadData; onShow and toggleCategory read it, so they must not run before
   * onLoadData.
   */
  lateinit var parent: SelectQuestionContainerActivity

  val recyclerView: RecyclerView by recyclerViewDelegate
  val swipeRefreshLayout: SwipeRefreshLayout by swipeRefreshLayoutDelegate
  /**
   * Cleared and rebuilt on each successful refresh.
   */
  val categories = arrayListOf<CategoryGroup>()
  /**
   * The adapter receives this same list and reads it to draw check marks, so the selection
   * survives refreshes.
   */
  val selectedIds = arrayListOf<Long>()

  companion object Factory {
    // onInitialize reads semester and subject back with getSerializable, so both must be
    // serializable; semester may be null.
    fun newInstance(type: String, semester: Exam?, subject: Subject2): CategoryListFragment2 {
      val fragment = CategoryListFragment2()
      fragment.arguments = bundleOf(
          "type" to type,
          "semester" to semester,
          "subject" to subject
      )
      return fragment
    }
  }

  /**
   * A new adapter is built on every call, and the empty-view layout is attached only when there
   * are no groups.
   */
  private fun showCategories(categories: ArrayList<CategoryGroup>) {
    userBaseActivity.runOnUiThread {
      val categoryGroupAdapter = ErrorbagCategoryGroupAdapter2(categories, this::toggleCategory, userBaseActivity, selectedIds)
      recyclerView.adapter = categoryGroupAdapter
      if (categories.isEmpty()) {
        val emptyView = userBaseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
        categoryGroupAdapter.setEmptyView(emptyView)
      }

      swipeRefreshLayout.setRefreshing(false)
    }
  }

  /**
   * Example: with selectedIds [3], tapping category 5 gives [3, 5] and tapping 3 then gives [5].
   * The host's list is replaced as a whole, and notifyDataSetChanged redraws every check mark.
   */
  private fun toggleCategory(category: QuestionCategory) {
    val categoryId = category.id
    if (selectedIds.contains(categoryId)) {
      selectedIds.remove(categoryId)
    } else {
      selectedIds.add(categoryId)
    }

    parent.categoryIds.clear()
    parent.categoryIds.addAll(selectedIds)

    recyclerView.adapter?.notifyDataSetChanged()
  }

  private fun requestCategories(): Observable<ArrayList<QuestionCategory>> {
    val request = ErrorBagStatRequest()
    request.setStatPath()
    request.setSemesterAndSubject(semester?.id, subject.id)

    return userBaseActivity.request(request)
  }

  /**
   * Results arrive on the main thread, and doAfterTerminate stops the spinner after either success
   * or error. Errors go to showError.
   */
  override fun onRefresh() {
    requestCategories()
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(Action { swipeRefreshLayout.setRefreshing(false) })
        .subscribe(Consumer { categories ->
          this.categories.clear()

          // Group the categories by their group name, keeping their order
          val group = LinkedHashMap<String, ArrayList<QuestionCategory>>()
          // Example: A(g1), B(g2), C(g1) becomes g1: [A, C], g2: [B], and groups keep the order in
          // which they first appear.
          for (category in categories) {
            val groupName = category.group
            var categoryList = group[groupName]

            if (categoryList == null) {
              categoryList = arrayListOf()
              group[groupName] = categoryList
            }

            categoryList.add(category)
          }

          for (groupName in group.keys) {
            // The key comes from the map itself, so the lookup finds its list.
            this.categories.add(CategoryGroup(groupName, group[groupName]!!))
          }

          showCategories(this.categories)
        }, Consumer { t -> userBaseActivity.showError(t) })
  }

  /**
   * Does nothing until the base fragment reports itself initialized.
   */
  fun refreshIfReady() {
    if (!isInitialized()) return
    onRefresh()
  }

  override fun onShow() {
    // Marks the category source on the host before the base class handles the show.
    parent.tag = SelectQuestionContainerActivity.SourceType.category
    super.onShow()
  }

  override fun onInitialize() {
    // getString with !! throws if "type" is missing. The semester uses as?, so it becomes null
    // when absent, while the hard cast on subject throws if it is absent.
    val type = arguments!!.getString("type")!!
    semester = arguments!!.getSerializable("semester") as? Exam
    subject = arguments!!.getSerializable("subject") as Subject2
  }

  override fun onLoadData() {
    // Throws ClassCastException under any other activity.
    parent = activity as SelectQuestionContainerActivity

    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.layoutManager = LinearLayoutManager(activity)

    // Posting defers the first refresh until the view is attached, so the spinner shows while the
    // first request runs.
    swipeRefreshLayout.post {
      swipeRefreshLayout.setRefreshing(true)
      refreshIfReady()
    }

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Pull-to-refresh only works while the list is at its top
        val canScrollVertically = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.setEnabled(!canScrollVertically)
        // The divider shows only once the list has scrolled away from its top.
        parent.dividerView.setVisibility(if (canScrollVertically) View.VISIBLE else View.INVISIBLE)
      }
    })
  }
}
