/*
 * Shows a paged list of coursewares for the teacher's subject, which reloads on pull-to-refresh, a
 * sort choice, a grade filter or a CartDeleteEvent. Every load goes through reloadFirstPage or
 * loadNextPage, and each first cancels the pending request so only one response updates items and
 * pages. The first page replaces both lists, and later pages append and use the last page's rowId
 * as their cursor. updateList tells the adapter whether more pages may exist by comparing the
 * page's size with PAGE_SIZE. onLoadData must run before any refresh, since it fills the lateinit
 * fields and creates the adapter.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_math.R
import com.ll100.leaf.client.CoursewareListRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Rows
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_taught.SpacingItemDecoration
import com.ll100.leaf.utils.EventBusUtils
import com.ll100.leaf.utils.ScreenUtils
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_cart_list_grade)
class CartListByGradeFragment: BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {

    companion object {
        /**
         * Request code passed to startActivityForResult and matched again in onActivityResult.
         */
        val REQUEST_SELECT_GRADE = 101
        /**
         * Rows asked for per request; a response with fewer rows ends load-more.
         */
        private val PAGE_SIZE = 100

        /**
         * onLoadData reads these two arguments back, with teachership retrieved through
         * getSerializable.
         */
        fun newInstance(filter: String, teachership: Teachership): CartListByGradeFragment {
            val fragment = CartListByGradeFragment()
            fragment.arguments = bundleOf("filter" to filter, "teachership" to teachership)
            return fragment
        }
    }

    val sortLayout: LinearLayout by bindView(R.id.sort_layout)
    val sortTextView: TextView by bindView(R.id.sort_text)
    val filterLayout: LinearLayout by bindView(R.id.filter_layout)
    val filterTextView: TextView by bindView(R.id.filter_text)
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val dividerView: View by bindView(R.id.divider_view)
    val filterIcon: ImageView by bindView(R.id.filter_icon)

    /**
     * Set in onLoadData; reading these fields before then throws.
     */
    lateinit var teachership: Teachership
    lateinit var filter: String
    lateinit var cartListByGradeRecycleAdapter: CartCoursewareAdapter
    /**
     * Null means all grades; its name is sent as the request grouping.
     */
    var grade: Grade? = null

    /**
     * Loaded pages in order; the last page's rowId is the cursor for the next request.
     */
    val pages = mutableListOf<Rows<Courseware>>()
    val items = mutableListOf<Courseware>()
    /**
     * Each pair is a server sort key and the label shown in the sort dialog.
     */
    val sortOptions = listOf("created_at" to "按时间排序", "grade" to "按年级排序")
    var orderBy = "created_at"


    override fun onLoadData() {
        EventBusUtils.registerIfNeeded(this)

        teachership = arguments!!.getSerializable("teachership") as Teachership
        filter = arguments!!.getString("filter")!!

        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the spinner and the first load until the layout is attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        //只有recyclerView滚动到顶部时才允许下拉刷新，未到顶部时显示分隔线
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // -1 checks upward scrolling, so true means the list is not at the top.
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScrollVertically
                dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
            }
        })

        // getCachedAccount() must not be null here, or the !! throws.
        cartListByGradeRecycleAdapter = CartCoursewareAdapter(items, userBaseActivity, getCachedAccount()!!, teachership)
        cartListByGradeRecycleAdapter.setLoadMoreView(LoadMoreView())

        recyclerView.addItemDecoration(SpacingItemDecoration(ScreenUtils.dpToPx(userBaseActivity, -25f)))
        // After this, the adapter calls onLoadMoreRequested when the list reaches its end.
        cartListByGradeRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = cartListByGradeRecycleAdapter

        sortLayout.setOnClickListener {
            val builder = AlertDialog.Builder(userBaseActivity)
                .setTitle("请选择排序")
            builder.setItems(sortOptions.map{ it.second }.toTypedArray()) { _, which ->
                orderBy = sortOptions[which].first
                sortTextView.setText(sortOptions[which].second)
                startRefresh()
            }.show()
        }

        filterLayout.setOnClickListener {
            // The current grade goes to the picker, and the pick returns through onActivityResult.
            startActivityForResult(
                userBaseActivity.intentFor<CartSelectGradeActivity>("grade" to grade),
                REQUEST_SELECT_GRADE
            )
        }
    }


    /**
     * Handle of the current request, replaced on every load.
     */
    private var disposable: Disposable? = null

    override fun onRefresh() = reloadFirstPage()

    /**
     * Same sequence as the first load: show the spinner, then reload from page one.
     */
    fun startRefresh() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    fun showEmptyView() {
        // Only fills the empty view when the first page left no rows.
        if (items.isEmpty()) {
            val inflater = userBaseActivity.layoutInflater
            val parent = recyclerView.parent as ViewGroup
            val emptyView = inflater.inflate(R.layout.cart_empty_view, parent, false)
            cartListByGradeRecycleAdapter.emptyView = emptyView
        }
    }

    override fun onLoadMoreRequested() {
        loadNextPage()
    }

    /**
     * Cancelling the earlier request keeps a stale response from overwriting a newer list.
     */
    private fun disposeRequest() {
        disposable?.apply {
            if (!isDisposed) dispose()
        }
    }

    private fun loadNextPage() {
        disposeRequest()
        val request = CoursewareListRequest()
        request.useCoursewaresEndpoint()
        request.setTextbookSubjectId(teachership.subjectId)
        request.setFilter(filter)
        request.setGrouping(grade?.name)
        // Cursor taken from the last page loaded; it is null when no page has loaded yet.
        request.setBeforeRowId(pages.lastOrNull()?.rowId)
        request.setSort(orderBy)
        request.setLimit(PAGE_SIZE)
        disposable = userBaseActivity.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { data ->
                pages.add(data)
                items.addAll(data.data)
                updateList(false, data.data)
            },
            { error ->
                cartListByGradeRecycleAdapter.loadMoreFail()
                userBaseActivity.showError(error)
            }
        )
    }

    private fun reloadFirstPage() {
        disposeRequest()
        // Turned off so a load-more at the end of the old list cannot fire and cancel this reload
        // through disposeRequest.
        cartListByGradeRecycleAdapter.setEnableLoadMore(false)
        val request = CoursewareListRequest()
        request.useCoursewaresEndpoint()
        request.setTextbookSubjectId(teachership.subjectId)
        request.setFilter(filter)
        request.setGrouping(grade?.name)
        request.setLimit(PAGE_SIZE)
        request.setSort(orderBy)
        disposable = userBaseActivity.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { data ->
                items.clear()
                pages.clear()
                items.addAll(data.data)
                pages.add(data)
                cartListByGradeRecycleAdapter.setEnableLoadMore(true)
                // Re-enables load-more; updateList then ends it if this page was short.
                finishRefreshAndNotify(true)
                updateList(true, data.data)
                showEmptyView()
            },
            { error ->
                swipeRefreshLayout.isRefreshing = false
                cartListByGradeRecycleAdapter.setEnableLoadMore(true)
                userBaseActivity.showError(error)
            }
        )
    }

    private fun finishRefreshAndNotify(hasNextPage: Boolean) {
        // The subscriber already runs on the main thread because of observeOn, so this block runs
        // directly or is queued.
        userBaseActivity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            cartListByGradeRecycleAdapter.setEnableLoadMore(hasNextPage)
            cartListByGradeRecycleAdapter.notifyDataSetChanged()
        }
    }

    private fun updateList(replace: Boolean, data: ArrayList<Courseware>?) {
        // A null row list counts as zero rows.
        val size = data?.size ?: 0
        if (replace) cartListByGradeRecycleAdapter.setNewData(data)
        else if (size > 0) cartListByGradeRecycleAdapter.addData(data!!)

        // With PAGE_SIZE 100, 40 rows call loadMoreEnd, while exactly 100 call loadMoreComplete
        // and allow another request, which ends loading if it returns 0 rows.
        if (size < PAGE_SIZE) cartListByGradeRecycleAdapter.loadMoreEnd(replace)
        else cartListByGradeRecycleAdapter.loadMoreComplete()
    }

    /**
     * Any CartDeleteEvent reloads from the first page with the current sort and grade.
     */
    @Subscribe
    fun onEventMainThread(testPaperCreated: CartDeleteEvent) {
        reloadFirstPage()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_SELECT_GRADE -> {
                        // A missing extra or a non-Grade value becomes null, meaning all grades.
                        val selectedGrade = data?.getSerializableExtra("grade") as? Grade
                        // Refreshes only when the pick differs by equals; choosing the same grade
                        // again does nothing.
                        if (selectedGrade != grade) {
                            grade = selectedGrade
                            filterTextView.text = grade?.name ?: "全部年级"
                            if (grade != null) {
                                filterIcon.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_filter_full))
                            } else {
                                filterIcon.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_filter))
                            }

                            startRefresh()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Pairs with registerIfNeeded in onLoadData; disposing stops a late response from touching
        // destroyed views.
        EventBus.getDefault().unregister(this)
        disposeRequest()
        super.onDestroy()
    }
}
