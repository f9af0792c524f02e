/*
 * Lists the account's notice receipts, supports pull-to-refresh and opens each receipt in
 * NoticesDetailActivity. The first load starts with the spinner visible. Each load replaces the
 * notices list and rebuilds the adapter, which shows an empty-notice placeholder when nothing
 * comes back. Results from the detail and editor screens change the local list without fetching it
 * again. Depending on the result, a receipt is marked read, a receipt's head is replaced with the
 * edited notice, or a new receipt is appended. The adapter is then rebuilt.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountNoticeHeadInfos
import com.ll100.leaf.model.Notice
import com.ll100.leaf.model.NoticeReceipt
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.school.ClazzActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_broadcast_list)
class NoticesListActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    val noticesRecycle by bindView<RecyclerView>(R.id.broadcast_list_recycle)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout)
    private var clazz: UserProfile? = null

    /**
     * Replaced whole by setNotices and changed item by item in onActivityResult; refreshAdapter
     * always reads the current list.
     */
    private var notices:MutableList<NoticeReceipt> = mutableListOf()

    private fun refreshAdapter() {
        // A fresh adapter is built on every call; a row click passes its receipt to
        // startNoticeDetail.
        val adapter = NoticeListAdapter(notices, this, intentToDetail = { notice: NoticeReceipt -> startNoticeDetail(notice) })
        noticesRecycle.layoutManager = LinearLayoutManager(this)
        noticesRecycle.adapter = adapter
        if (notices.isEmpty()) {
            // Inflated using the RecyclerView's parent for layout parameters but not attached to
            // it (false); the adapter shows it as its empty view.
            val hi = layoutInflater.inflate(R.layout.filter_empty_notice_view, noticesRecycle.parent as ViewGroup, false)
            adapter.setEmptyView(hi)
        }
    }

    private fun setNotices(noticeInfoList: ArrayList<NoticeReceipt>) {
        notices = noticeInfoList
        refreshAdapter()
    }

    private fun startNoticeDetail(noticeInfo: NoticeReceipt){
        // Only the id is passed, so the detail screen always fetches the notice. clazz is
        // forwarded so the teacher edit action can appear there.
        startActivityForResult(intentFor<NoticesDetailActivity>(
                "noticeId"  to noticeInfo.noticeHead.id,
                "clazz" to clazz
        ), MainContainerFragment.NOTICE_REQUEST_CODE)
    }

    override fun onRefresh() {
        val req = AccountNoticeHeadInfos()
        req.usePathNoticeHeadInfos()
        req.addChannels()
        request(req).observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({
                    setNotices(it)
                }, {
                    showError(it)
                })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        this.setToolbarTitle("通知列表")
        clazz = intent.getSerializableExtra("clazz") as UserProfile?
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner shows once the view is laid out; it is switched on here because
        // onRefresh never turns it on itself.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On a back press, the detail screen returns this code with the viewed id. For example, an
        // id of 42 marks the receipt whose noticeHead.id is 42 as readed.
        if (resultCode == MainContainerFragment.NOTICE_REQUEST_CODE) {
            data!!.getLongExtra("noticeId", 0).also {
                notices.find { noticeInfo -> noticeInfo.noticeHead.id == it }!!.readed = true
            }
        }
        // The edited notice replaces the head of the receipt with the same id, and the receipt
        // keeps its position in the list.
        if (resultCode == NoticesDetailActivity.getResultCode()) {
            val noticeInfo = (data!!.getSerializableExtra("notice") as Notice)
            val index = notices.indexOf(notices.find { it.noticeHead.id == noticeInfo.id })
            notices[index].noticeHead = noticeInfo
        }

        // A receipt returned with ClazzActivity.refreshResultCode is appended at the end of the
        // list.
        if (resultCode == ClazzActivity.refreshResultCode) {
            val noticeInfo = data!!.getSerializableExtra("NoticeHeadInfo") as NoticeReceipt
            notices.add(noticeInfo)
        }
        // The adapter is rebuilt after every result, including codes that matched none of the
        // branches.
        refreshAdapter()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The result carries no data; the caller only receives NOTICE_REQUEST_CODE.
        setResult(MainContainerFragment.NOTICE_REQUEST_CODE)
        super.onBackPressed()
    }
}
