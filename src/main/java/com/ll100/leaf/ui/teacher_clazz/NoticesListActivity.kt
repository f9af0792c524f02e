/*
 * Shows one class's notices in a pull-to-refresh list and keeps that list in step with screens
 * opened from it. onSafeCreate reads the class and posts a first refresh. onRefresh loads notices
 * with a teacher or student request depending on the account, and updateNotices swaps the list and
 * rebuilds the adapter. Tapping a notice opens its detail, and teachers also get a menu action to
 * create one. onActivityResult edits the in-memory list from those screens' results instead of
 * reloading.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzNoticeListRequest
import com.ll100.leaf.client.TeacherClazzNotices
import com.ll100.leaf.model.ExpiringNotice
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.internals.AnkoInternals

@ContentLayout(R.layout.activity_broadcast_list)
class NoticesListActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    val noticesRecycle by bindView<RecyclerView>(R.id.broadcast_list_recycle)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout)

    lateinit var clazz: UserProfile
    /**
     * Replaced whole on each refresh and edited in place by onActivityResult; the adapter is
     * rebuilt over it after every change.
     */
    private var notices: ArrayList<ExpiringNotice> = arrayListOf()

    /**
     * Builds a fresh adapter over the current list each time rather than updating the old one, so
     * a replaced list reference is picked up.
     */
    private fun setupNoticeList() {
        val broadcastNoticeAdapter = BroadcastNoticeAdapter(notices, this) {
            openNoticeDetail(it)
        }
        noticesRecycle.run {
            layoutManager = LinearLayoutManager(this@NoticesListActivity)
            adapter = broadcastNoticeAdapter
        }
    }

    private fun updateNotices(noticeList: ArrayList<ExpiringNotice>) {
        this.notices = noticeList
        setupNoticeList()
    }

    /**
     * Passes the notice and class; the detail screen's result is handled in onActivityResult.
     */
    private fun openNoticeDetail(notice: ExpiringNotice) {
        startActivityForResult(run {
            AnkoInternals.createIntent(this, NoticesDetailActivity::class.java, arrayOf(
                    "notice" to notice,
                    "clazz" to clazz
            ))
        }, MainContainerFragment.NOTICE_REQUEST_CODE)
    }

    fun requestTeacherNotices(): Observable<ArrayList<ExpiringNotice>> {
        val noticesRequest = TeacherClazzNotices()
        noticesRequest.usePathNotices()
        noticesRequest.setClazz(clazz.id.toLong())
        return request(noticesRequest)
    }

    fun requestStudentNotices(): Observable<ArrayList<ExpiringNotice>> {
        val noticesRequest = ClazzNoticeListRequest()
        noticesRequest.setPath()
        noticesRequest.setClazzId(clazz.id)
        return request(noticesRequest)
    }

    override fun onRefresh() {
        // Teachers and students load the list through different requests, chosen by the signed-in
        // account.
        val notices = if (getCurrentAccount().isTeacher) requestTeacherNotices() else requestStudentNotices()
        notices.observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(Action {
                    swipeRefreshLayout.isRefreshing = false
                })
                .subscribe(Consumer {
                    updateNotices(it)
                }, Consumer {
                    showError(it)
                })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("公告列表")
        clazz = intent.getSerializableExtra("clazz") as UserProfile
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner and the first load start once the layout is attached; onRefresh
        // stops the spinner when the load ends.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })
        if (getCurrentAccount().isTeacher) {
            setMenuAction("发布公告", View.OnClickListener {
                // A created notice comes back with result code ClazzActivity.refreshResultCode,
                // which is matched in onActivityResult.
                startActivityForResult(run {
                    AnkoInternals.createIntent(this, CreateNoticeActivity::class.java, arrayOf(
                            "clazz" to clazz
                    ))
                }, ClazzActivity.refreshResultCode)
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == MainContainerFragment.NOTICE_REQUEST_CODE) {
            val noticeId = data!!.getLongExtra("noticeId", 0)
            val noticePosition = notices.find { it.id.toLong() == noticeId }
        }
        // An edited notice replaces the entry with the same id at its position; if no entry
        // matches, the list is left as it is.
        if (resultCode == NoticesDetailActivity.getResultCode()) {
            val exceptNotice = data!!.getSerializableExtra("notice") as ExpiringNotice
            val indexItem = notices.find { currentNotice -> currentNotice.id.toLong() == exceptNotice.id }
            if (indexItem != null) notices[notices.indexOf(indexItem)] = exceptNotice
        }
        // A newly created notice is appended to the end of the list.
        if (resultCode == ClazzActivity.refreshResultCode) {
            val exceptNotice = data!!.getSerializableExtra("notice") as ExpiringNotice
            notices.add(exceptNotice)
        }
        // The adapter is rebuilt for every result, including results that no branch matched.
        setupNoticeList()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Always returns this result code to the caller, with no data.
        setResult(MainContainerFragment.NOTICE_REQUEST_CODE)
        super.onBackPressed()
    }
}
