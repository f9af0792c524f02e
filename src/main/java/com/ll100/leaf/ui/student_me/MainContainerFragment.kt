package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.FrameLayout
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
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.NoticeReceipt
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.model.User2
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.makeramen.roundedimageview.RoundedImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.io.Serializable

import kotterknife.bindView
import lib.common.layout.ContentLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_student_container)
class MainContainerFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)
    val avatarImageView: RoundedImageView by bindView(R.id.student_container_info_avatar)
    val infoNameTextView: TextView by bindView(R.id.student_container_info_name)
    val clazzInfoTextView: TextView by bindView(R.id.student_container_school_name)
    val userIdTextView: TextView by bindView(R.id.student_container_user_id)
    val vipIconImage: ImageView by bindView(R.id.student_container_vip_icon)
    val editLayout: RelativeLayout by bindView(R.id.student_container_edit)
    val memberInfoButton: TextView by bindView(R.id.member_detail_button)
    val settingImageView: ImageView by bindView(R.id.student_container_setting)
    val clazzItemName: TextView by bindView(R.id.student_clazz_item_name)
    val studentClazzRecycle: RecyclerView by bindView(R.id.student_container_clazz_list)
    val scrollView: ScrollView by bindView(R.id.student_container_scroll_view)
    val noticeRecycle: RecyclerView by bindView(R.id.student_container_broadcast_recycle_view)
    val totalNoticeTextView: TextView by bindView(R.id.student_container_broadcast_total)
    val noNoticeLayout: TextView by bindView(R.id.student_container_without_notices_layout)
    val genderTextView: ImageView by bindView(R.id.gender_text)
    val memberInfoRecycle: RecyclerView by bindView(R.id.member_ship_recycle)
    val studentVipInfoLayout: LinearLayout by bindView(R.id.student_vip_info_layout)
    val noSubscriptionsLayout: FrameLayout by bindView(R.id.student_container_without_subscriptions_layout)

    var subscriptions: List<Subscription> = ArrayList()
    val currentClazz: UserProfile? = null
    private var initialized2 = false
    private val disposables = CompositeDisposable()

    private fun bindUnreadNotices(unreadNotices: ArrayList<NoticeReceipt>) {
        val noticeAdapter = NoticeListAdapter(unreadNotices, userBaseActivity) { notice: NoticeReceipt ->
            startActivityForResult(userBaseActivity.intentFor<NoticesDetailActivity>("noticeId" to notice.noticeHead.id, "clazz" to currentClazz), NOTICE_REQUEST_CODE)
        }

        // With no unread notices, a placeholder text replaces the list. The adapter is still
        // attached.
        if (unreadNotices.isEmpty()) {
            noNoticeLayout.visibility = View.VISIBLE
            noticeRecycle.visibility = View.GONE
        } else {
            noNoticeLayout.visibility = View.GONE
            noticeRecycle.visibility = View.VISIBLE
        }
        noticeRecycle.layoutManager = object : LinearLayoutManager(userBaseActivity) {
            override fun canScrollVertically(): Boolean { return false }
        }
        noticeRecycle.adapter = noticeAdapter
        totalNoticeTextView.setOnClickListener { startActivityForResult(userBaseActivity.intentFor<NoticesListActivity>("clazz" to (currentClazz as? Serializable)), NOTICE_REQUEST_CODE) }
    }

    private fun bindClazzList(account: User2, clazzes: List<UserProfile>) {
        // Notices are reloaded on every class-list bind, which means on every refresh.
        loadUnreadNotices()
        // With an empty list, the previous adapter and visibility are left untouched.
        if (!clazzes.isEmpty()) {
            val classListAdapter = ClazzListAdapter(clazzes, userBaseActivity)
            studentClazzRecycle.visibility = View.VISIBLE
            clazzItemName.visibility = View.GONE
            studentClazzRecycle.adapter = classListAdapter
            studentClazzRecycle.layoutManager = object : LinearLayoutManager(userBaseActivity) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        }
        bindAccountInfo(account)
    }

    private fun bindAccountInfo(account: User2) {
        // Throws if the account has no studentExtra. Only student accounts are expected here.
        val studentExtra = account.studentExtra!!
        val primaryClazz = studentExtra.primaryClazz
        // The else branch runs after bindClazzList, so it hides a class list that was just made
        // visible whenever there is no primary clazz.
        if (primaryClazz != null) {
            val fullname = primaryClazz.fullname
            clazzInfoTextView.text = fullname.toString()

        } else {
            // Each missing part falls back to its own placeholder, so the text is never empty.
            val cityName = account.primaryCity?.name ?: "未设置地区"
            val gradeName = account.primaryGrade?.name ?: "未设置年级"
            clazzInfoTextView.text = "$cityName  $gradeName"
            studentClazzRecycle.visibility = View.GONE
            clazzItemName.visibility = View.VISIBLE
        }
        infoNameTextView.text = account.displayName
        userIdTextView.text = "ID: ${account.usercode}"
        loadAvatar(account)
        // Member info reads the activity's student account, not the account passed in.
        bindMemberInfo(userBaseActivity.getStudentAccount())
        if (account.isFemale) {
            genderTextView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_venus))
            genderTextView.setColorFilter(ContextCompat.getColor(userBaseActivity, R.color.gender_female), PorterDuff.Mode.SRC_IN)
        } else {
            genderTextView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_mars))
            genderTextView.setColorFilter(ContextCompat.getColor(userBaseActivity, R.color.gender_male), PorterDuff.Mode.SRC_IN)
        }

        // The VIP block is shown only to accounts allowed to buy for themselves.
        if (account.allowPersonalPurchase()) {
            studentVipInfoLayout.visibility = View.VISIBLE
        } else {
            studentVipInfoLayout.visibility = View.GONE
        }
    }

    private fun createAccountRequest(): Observable<User2> {
        val accountRequest = AccountRequest().apply {
            setAccountPath()
        }
        return userBaseActivity.request(accountRequest)
    }

    private fun loadUnreadNotices() {
        val strollerReqeust = AccountNoticeHeadInfos().apply {
            usePathNoticeHeadInfos()
            setUnreaded()
            addChannels()
        }

        userBaseActivity.request(strollerReqeust)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { unreadNotices -> bindUnreadNotices(unreadNotices) },
                { error -> userBaseActivity.showError(error) }
            )
    }

    private fun createStudentshipInfoRequest(): Observable<ArrayList<Enrollment>> {
        return userBaseActivity.session.studentshipInfos.fetchDefault()
    }

    private fun createSubjectsRequest(): Observable<ArrayList<Subject2>> {
        return userBaseActivity.session.subjects.fetchDefault()
    }

    private fun bindMemberInfo(account: User2) {
        // Reads the field set by the last refresh. Before the first refresh it is empty and shows
        // the placeholder.
        if (subscriptions.isEmpty()) {
            memberInfoRecycle.visibility = View.GONE
            noSubscriptionsLayout.visibility = View.VISIBLE
        } else {
            memberInfoRecycle.visibility = View.VISIBLE
            noSubscriptionsLayout.visibility = View.GONE
            val memberInfoAdapter = MemberInfoAdapter(subscriptions)
            memberInfoRecycle.adapter = memberInfoAdapter
            memberInfoRecycle.layoutManager = LinearLayoutManager(userBaseActivity)
        }
        // A member who is not expired gets the warning color. Otherwise the border color is used.
        if (!account.isMemberExpired) {
            vipIconImage.setColorFilter(ContextCompat.getColor(userBaseActivity, R.color.color_warning), PorterDuff.Mode.SRC_IN)
        } else {
            vipIconImage.setColorFilter(ContextCompat.getColor(userBaseActivity, R.color.border_primary_color), PorterDuff.Mode.SRC_IN)
        }
    }

    private fun loadAvatar(account: User2) {
        // With a null avatar URL nothing loads, and the previously shown image stays.
        account.avatarUrl?.let { avatarUrl ->
            userBaseActivity.runOnUiThread {
                Glide.with(userBaseActivity).load(avatarUrl).apply(RequestOptions().fitCenter()).into(avatarImageView)
            }
        }
    }

    ///////////////////
    // 事件处理区
    ///////////////////
    override fun onRefresh() {
        // Waits for all three requests before binding anything. If any one of them fails, the
        // whole refresh fails and the error handler runs instead.
        var d = Observable
            .zip<List<Enrollment>, User2, List<Subject2>, Pair<User2, List<UserProfile>>>(
                createStudentshipInfoRequest(), createAccountRequest(), createSubjectsRequest()
            ) { studentshipInfos, account, subjects ->
                subscriptions = account.subscriptions
                // Each enrollment contributes its clazz. Duplicates are kept, and the list order
                // follows the enrollments.
                val clazzes = studentshipInfos.map { it.clazz }
                Pair(account, clazzes)
            }.observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ (account, clazzes) ->
                userBaseActivity.dismissCurrentDialog()
                // Binds the views first, then stores the fresh account in the session.
                bindClazzList(account, clazzes)
                userBaseActivity.session.updateAccount(account)
            }, { error ->
                userBaseActivity.dismissCurrentDialog()
                userBaseActivity.showError(error)
            })

        // Tied to the fragment's lifetime, so onDestroy cancels a refresh still in flight.
        d.addToComposite(disposables)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any of these three conditions triggers a full refresh.
        if (requestCode == PROFILE_REQUEST_CODE || resultCode == REFRESH_RESULT_CODE || resultCode == NOTICE_REQUEST_CODE) {
            onRefresh()
        }
    }

    ////////////////////////
    // 生命周期
    ////////////////////////
    override fun onDestroy() {
        // Cancels pending requests and unregisters from EventBus before the view goes away, so
        // later callbacks do not touch dead views.
        disposables.clear()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Updates the account views only. Subscriptions and the class list keep their last refreshed
     * values.
     */
    @Subscribe
    fun onEventMainThread(account: User2) {
        bindAccountInfo(account)
    }

    override fun onShow() {
        super.onShow()
        // The first load runs only on the first onShow. Later shows reuse the bound views until a
        // pull-to-refresh or an activity result.
        if (!initialized2) {
            initialized2 = true
            // The progress dialog is dismissed in both the success and error paths of onRefresh.
            userBaseActivity.showProgress("加载中....")
            onRefresh()
        }
    }

    override fun onLoadData() {
        // Registered here and unregistered in onDestroy, so events can arrive any time between the
        // two.
        EventBus.getDefault().register(this)
        setupViews()

        swipeRefreshLayout.setOnRefreshListener(this)

        // pull-to-refresh is only allowed while the page is scrolled to the top
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            swipeRefreshLayout.isEnabled = scrollView.scrollY == 0
        }

        settingImageView.setOnClickListener {
            startActivity(userBaseActivity.intentFor<SettingActivity>())
        }

        editLayout.setOnClickListener {
            startActivityForResult(userBaseActivity.intentFor<ProfileActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), PROFILE_REQUEST_CODE)
        }

        memberInfoButton.setOnClickListener {
            val memberInfoActivityIntent = Intent(userBaseActivity, MemberInfoActivity::class.java)
            startActivity(memberInfoActivityIntent)
        }
    }

    private fun setupViews() {
        // The VIP block stays hidden until bindAccountInfo knows whether the account may buy for
        // itself.
        studentVipInfoLayout.visibility = View.GONE
    }

    companion object {
        /**
         * Request and result codes must stay distinct from each other, because onActivityResult
         * compares both kinds against them.
         */
        val PROFILE_REQUEST_CODE = 101
        private val REFRESH_RESULT_CODE = 102
        val NOTICE_REQUEST_CODE = 103
    }
}
