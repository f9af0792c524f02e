/*
 * Loads the account, the teacher's teacherships and the unread notices together in onRefresh, and
 * binds them only when all three requests have answered. The first show triggers this load with a
 * progress dialog. Later loads come from pull-to-refresh and from returning from the profile or
 * notice screens with their request codes. onLoadData must run first: it registers for EventBus
 * account posts, sets the list layout managers and wires the listeners. Account posts rebind only
 * the header, and onDestroy cancels a pending refresh and unregisters.
 */
package com.ll100.leaf.ui.teacher_me

import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountNoticeHeadInfos
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.TeacherTeachershipInfos
import com.ll100.leaf.model.NoticeReceipt
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.student_me.ClazzListAdapter
import com.ll100.leaf.ui.student_me.NoticeListAdapter
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.utils.EventBusUtils
import com.makeramen.roundedimageview.RoundedImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3

import kotterknife.bindView
import lib.common.layout.ContentLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

/**
 * Teacher "me" tab: profile, the classes the teacher teaches (each opens ClazzActivity, where the
 * class is managed), unread notices and settings. Shares the student me-tab layout; the
 * membership block is hidden because membership applies to students only.
 */
@ContentLayout(R.layout.fragment_student_container)
class MainContainerFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Its spinner is turned off in doAfterTerminate after every refresh, whether it succeeded or
     * failed.
     */
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)
    val avatarImageView: RoundedImageView by bindView(R.id.student_container_info_avatar)
    val infoNameTextView: TextView by bindView(R.id.student_container_info_name)
    val schoolInfoTextView: TextView by bindView(R.id.student_container_school_name)
    val userIdTextView: TextView by bindView(R.id.student_container_user_id)
    val editLayout: RelativeLayout by bindView(R.id.student_container_edit)
    val settingImageView: ImageView by bindView(R.id.student_container_setting)
    /**
     * Shows the no-class message when the class list is empty and is hidden otherwise.
     */
    val noClazzTextView: TextView by bindView(R.id.student_clazz_item_name)
    val clazzRecycle: RecyclerView by bindView(R.id.student_container_clazz_list)
    val scrollView: ScrollView by bindView(R.id.student_container_scroll_view)
    val noticeRecycle: RecyclerView by bindView(R.id.student_container_broadcast_recycle_view)
    val totalNoticeTextView: TextView by bindView(R.id.student_container_broadcast_total)
    val noNoticeLayout: TextView by bindView(R.id.student_container_without_notices_layout)
    val genderImageView: ImageView by bindView(R.id.gender_text)
    val vipInfoLayout: LinearLayout by bindView(R.id.student_vip_info_layout)

    /**
     * Set on the first onShow, so later shows do not reload.
     */
    private var loaded = false
    /**
     * Holds each refresh subscription until onDestroy clears it; clear disposes them and leaves
     * the container usable.
     */
    private val disposables = CompositeDisposable()

    private fun bindAccountInfo(account: User2) {
        // Throws if the account has no teacherExtra. Only teacher accounts reach this tab.
        val teacherExtra = account.teacherExtra!!
        val schoolName = teacherExtra.primarySchool?.name ?: "未加入学校"
        val subjectName = teacherExtra.primaryTeachership?.subjectName
        // With no primary school the name reads "未加入学校", and with no subject only the school name
        // is shown. For example, school A with subject 数学 gives "A  数学", with two spaces between
        // them.
        schoolInfoTextView.text = if (subjectName != null) "$schoolName  $subjectName" else schoolName

        infoNameTextView.text = account.displayName
        userIdTextView.text = "ID: ${account.usercode}"
        loadAvatar(account)
        // Any account not flagged female gets the male icon and colour.
        if (account.isFemale) {
            genderImageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_venus))
            genderImageView.setColorFilter(ContextCompat.getColor(userBaseActivity, R.color.gender_female), PorterDuff.Mode.SRC_IN)
        } else {
            genderImageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_mars))
            genderImageView.setColorFilter(ContextCompat.getColor(userBaseActivity, R.color.gender_male), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * A teacher with several subjects in one class has several teacherships for it; the class is
     * listed once.
     */
    private fun bindClazzList(teachershipInfos: List<TeachershipInfo>) {
        // distinctBy keeps the first teachership's clazz for each id, in list order: clazz ids 7,
        // 7, 9 give 7 and 9.
        val clazzes = teachershipInfos.map { it.clazz }.distinctBy { it.id }
        if (clazzes.isEmpty()) {
            clazzRecycle.visibility = View.GONE
            noClazzTextView.visibility = View.VISIBLE
            noClazzTextView.text = "您尚未加入班级"
        } else {
            clazzRecycle.visibility = View.VISIBLE
            noClazzTextView.visibility = View.GONE
            // A new adapter on each refresh replaces the previous list.
            clazzRecycle.adapter = ClazzListAdapter(clazzes, userBaseActivity)
        }
    }

    private fun bindUnreadNotices(unreadNotices: List<NoticeReceipt>) {
        // After binding, exactly one of the empty message and the list is visible.
        if (unreadNotices.isEmpty()) {
            noNoticeLayout.visibility = View.VISIBLE
            noticeRecycle.visibility = View.GONE
        } else {
            noNoticeLayout.visibility = View.GONE
            noticeRecycle.visibility = View.VISIBLE
        }
        // The adapter is replaced even for an empty list, so notices read since the last refresh
        // drop out. Tapping a notice opens its detail by id with NOTICE_REQUEST_CODE, so coming
        // back reloads the page.
        noticeRecycle.adapter = NoticeListAdapter(unreadNotices, userBaseActivity) { notice: NoticeReceipt ->
            startActivityForResult(userBaseActivity.intentFor<NoticesDetailActivity>("noticeId" to notice.noticeHead.id), NOTICE_REQUEST_CODE)
        }
    }

    private fun loadAvatar(account: User2) {
        // With no avatar URL the image shown before stays.
        account.avatarUrl?.let { avatarUrl ->
            Glide.with(userBaseActivity).load(avatarUrl).apply(RequestOptions().fitCenter()).into(avatarImageView)
        }
    }

    private fun createAccountRequest(): Observable<User2> {
        return userBaseActivity.request(AccountRequest().apply { setAccountPath() })
    }

    private fun createTeachershipInfosRequest(): Observable<ArrayList<TeachershipInfo>> {
        return userBaseActivity.request(TeacherTeachershipInfos().apply { usePathTeachershipInfos() })
    }

    private fun createUnreadNoticesRequest(): Observable<ArrayList<NoticeReceipt>> {
        // The path, the unread filter and the channels are all set on the request before it is
        // handed to the activity.
        return userBaseActivity.request(AccountNoticeHeadInfos().apply {
            usePathNoticeHeadInfos()
            setUnreaded()
            addChannels()
        })
    }

    ///////////////////
    // 事件处理区
    ///////////////////
    override fun onRefresh() {
        // All three requests must succeed before anything is bound; one failure shows the error
        // and keeps the previous views.
        val d = Observable
            .zip(createAccountRequest(), createTeachershipInfosRequest(), createUnreadNoticesRequest(),
                Function3 { account: User2, teachershipInfos: ArrayList<TeachershipInfo>, notices: ArrayList<NoticeReceipt> ->
                    Triple(account, teachershipInfos, notices)
                })
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ (account, teachershipInfos, notices) ->
                userBaseActivity.dismissCurrentDialog()
                // Binding runs on the main thread, after observeOn, because it touches views.
                bindAccountInfo(account)
                bindClazzList(teachershipInfos)
                bindUnreadNotices(notices)
                // Stored last; the session then posts the account, which also updates the tab
                // badge for unread notices.
                userBaseActivity.session.updateAccount(account)
            }, { error ->
                userBaseActivity.dismissCurrentDialog()
                // An error from any of the three requests arrives here once, and the zip drops
                // whichever results had already arrived.
                userBaseActivity.showError(error)
            })
        // Cancelled in onDestroy, so a refresh still in flight never touches dead views.
        disposables.add(d)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Profile edits and read notices change what this page shows.
        if (requestCode == PROFILE_REQUEST_CODE || requestCode == NOTICE_REQUEST_CODE) {
            // Refreshes on any result code for these two requests, a cancelled result included.
            // SettingActivity is started without a request code, so it never lands here.
            onRefresh()
        }
    }

    ////////////////////////
    // 生命周期
    ////////////////////////
    override fun onDestroy() {
        // Disposing first stops a pending refresh before the views go away; the unregister matches
        // the registration in onLoadData.
        disposables.clear()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Updates the account views only; classes and notices keep their last refreshed values.
     */
    @Subscribe
    fun onEventMainThread(account: User2) {
        // Runs for each User2 posted on EventBus while registered. That includes the account the
        // session posts after a refresh, so the header is bound a second time.
        bindAccountInfo(account)
    }

    override fun onShow() {
        super.onShow()
        // The first load runs on the first show only; later loads come from pull-to-refresh or an
        // activity result.
        if (!loaded) {
            loaded = true
            // Only the first load opens the progress dialog, but both subscriber branches dismiss
            // the current dialog on every refresh.
            userBaseActivity.showProgress("加载中....")
            onRefresh()
        }
    }

    override fun onLoadData() {
        // Must come before any account post this page should see; onDestroy unregisters.
        EventBusUtils.registerIfNeeded(this)
        vipInfoLayout.visibility = View.GONE

        // Both lists sit inside the scroll view, which does the scrolling.
        clazzRecycle.layoutManager = object : LinearLayoutManager(userBaseActivity) {
            override fun canScrollVertically(): Boolean = false
        }
        noticeRecycle.layoutManager = object : LinearLayoutManager(userBaseActivity) {
            override fun canScrollVertically(): Boolean = false
        }

        // This fragment is the listener, so a pull runs the same zipped load as onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this)
        // pull-to-refresh is only allowed while the page is scrolled to the top
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            swipeRefreshLayout.isEnabled = scrollView.scrollY == 0
        }

        settingImageView.setOnClickListener {
            // Started without a request code, so returning from settings does not refresh.
            startActivity(userBaseActivity.intentFor<SettingActivity>())
        }
        editLayout.setOnClickListener {
            // Returning with PROFILE_REQUEST_CODE reloads, so profile edits appear.
            startActivityForResult(userBaseActivity.intentFor<ProfileActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), PROFILE_REQUEST_CODE)
        }
        totalNoticeTextView.setOnClickListener {
            // The notice list returns with NOTICE_REQUEST_CODE, which reloads the unread notices
            // and the header.
            startActivityForResult(userBaseActivity.intentFor<NoticesListActivity>(), NOTICE_REQUEST_CODE)
        }
    }

    /**
     * onActivityResult tells these request codes apart, and either one leads to the same full
     * reload.
     */
    companion object {
        val PROFILE_REQUEST_CODE = 101
        val NOTICE_REQUEST_CODE = 103
    }
}
