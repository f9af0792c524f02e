/*
 * Shows the signed-in account's subscriptions and its order history with pending orders left out,
 * reloading at start, on pull-to-refresh and when the subscribed User2 event handler runs. Each
 * reload runs the orders request built by buildRequest, receives the list on the main thread,
 * refills the shared items list and then rebuilds both lists in refreshViews. The subscription
 * list is read from the current account rather than from the orders response. The refresh spinner
 * is cleared after every request, whether it succeeds or fails.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.OrdersRequest
import com.ll100.leaf.model.BundleOrder
import com.ll100.leaf.model.User2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.Subscribe

@ContentLayout(R.layout.activity_vip_expiration_date)
class MemberInfoActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val subscriptionsRecycle by bindView<RecyclerView>(R.id.vip_achieve_list)
    val orderListLayout by bindView<LinearLayout>(R.id.order_layout)
    val memberInfoRecyclerView by bindView<RecyclerView>(R.id.member_date_recycle)
    /**
     * Shown in place of memberInfoRecyclerView when the current account has no subscriptions, and
     * hidden otherwise.
     */
    val noSubscriptionsLayout: FrameLayout by bindView<FrameLayout>(R.id.student_container_without_subscriptions_layout)

    private var adapter:OrderListAdapter? = null
    /**
     * Backing list for OrderListAdapter; each successful load clears and refills it in place, so
     * it holds only the latest response.
     */
    val items = mutableListOf<BundleOrder>()


    /**
     * The User2 payload is unused; any such event triggers a full reload, and the subscriptions
     * are then read again from getCurrentAccount().
     */
    @Subscribe
    fun onEventMainThread(account: User2) {
        onRefresh()
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("账户详情")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so it runs once the layout is attached; the spinner is set off here, so the first
        // load runs without it showing.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }

    override fun onRefresh() {
        buildRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({
                    // Clearing before addAll keeps the list object the same, so only the newest
                    // orders remain.
                    items.clear()
                    items.addAll(it)
                    refreshViews()
                }, {
                    showError(it)
                })
    }

    fun refreshViews() {
        if (items.isEmpty()) {
            orderListLayout.visibility = View.GONE
        } else {
            orderListLayout.visibility = View.VISIBLE
        }
        // A new adapter is built on every refresh instead of notifying the old one.
        adapter = OrderListAdapter(items, this)
        // Turns off vertical scrolling of the order list itself.
        subscriptionsRecycle.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        subscriptionsRecycle.adapter = adapter
        // Subscriptions come from the cached current account, not from the orders response.
        val subscriptions = getCurrentAccount().subscriptions
        if(subscriptions.isEmpty()) {
            memberInfoRecyclerView.visibility = View.GONE
            noSubscriptionsLayout.visibility = View.VISIBLE
        } else {
            memberInfoRecyclerView.visibility = View.VISIBLE
            noSubscriptionsLayout.visibility = View.GONE
            val adapter = MemberInfoAdapter(subscriptions)
            memberInfoRecyclerView.adapter = adapter
            memberInfoRecyclerView.layoutManager = LinearLayoutManager(this)

        }
    }

    /**
     * Only configures the request, which uses the orders endpoint and leaves out pending orders;
     * nothing runs until the caller subscribes to the returned Observable.
     */
    fun buildRequest(): Observable<ArrayList<BundleOrder>> {
        val req = OrdersRequest()
        req.useOrdersEndpoint()
        req.excludePending()
        return request(req)
    }
}
