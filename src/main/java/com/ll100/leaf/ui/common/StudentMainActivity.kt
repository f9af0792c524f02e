/*
 * Hosts the student's home screen: a MainViewPager of prebuilt fragments switched by a
 * BottomNavigationView, with badges on the homework and "me" tabs. onSafeCreate uses the account
 * to decide whether the errorbag tab exists, then builds the fragment list and the matching menu
 * from that decision. It then shows start-up dialogs and schedules a delayed account check.
 * EventBus handlers refresh the notice badge, push count events into eventSubject, whose Rx
 * pipeline sets the homework badge, and jump to the errorbag page on an empty-workout event.
 */
package com.ll100.leaf.ui.common

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.WorkathonerInfoPaginationRequest
import com.ll100.leaf.model.HomeworkPaperCounts
import com.ll100.leaf.model.User2
import com.ll100.leaf.model.WorkathonerInfoCountEvent
import com.ll100.leaf.push.PrivacyUpdateChecker
import com.ll100.leaf.ui.common.account.PhoneBindPrompt
import com.ll100.leaf.ui.common.account.WechatBindDialog
import com.ll100.leaf.ui.common.other.SystemVersionChecker
import com.ll100.leaf.ui.common.school.SelectCityGradeDialog
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_taught.StudentStudyFragment
import com.ll100.leaf.ui.student_workout.EmptyStudentWorkoutStub
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import com.ll100.leaf.utils.EventBusUtils
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotterknife.bindView

@ContentLayout(R.layout.activity_main)
class StudentMainActivity : AuthenticatedActivity(), PhoneBindPrompt, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Built in onSafeCreate and handed to the adapter. Its order fixes the pager indices, so index
     * 2 is the errorbag fragment only when purchases are not restricted.
     */
    private var fragments = mutableListOf<Fragment>()
    val viewPager: MainViewPager by bindView(R.id.main_tab_content)
    val bottomNavigationView: BottomNavigationView by bindView(R.id.main_tab)

    inner class StudentMainPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int = fragments.size
        override fun getItem(position: Int): Fragment = fragments[position]
    }

    /**
     * A positive count is shown as a number on the homework tab; zero or a negative count removes
     * the badge.
     */
    private fun updateHomeworkBadge(count: Int) {
        if (count > 0) {
            val badge = bottomNavigationView.getOrCreateBadge(R.id.student_homework)
            badge.number = count
            badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
        } else {
            bottomNavigationView.removeBadge(R.id.student_homework)
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        EventBusUtils.registerIfNeeded(this)

        val studentAccount = getStudentAccount()
        fragments.clear()
        fragments.add(HomeworkContainerFragment())
        fragments.add(StudentStudyFragment())

        val isPurchaseRestricted = isPurchaseRestricted(studentAccount)
        if (!isPurchaseRestricted) {
            fragments.add(com.ll100.leaf.ui.student_errorbag.SubjectTabsFragment())
        }
        fragments.add(MainContainerFragment())

        if (!isPurchaseRestricted) {
            bottomNavigationView.inflateMenu(R.menu.student_main_menu)
        } else {
            bottomNavigationView.inflateMenu(R.menu.student_main_menu_without_errorbag)
        }
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        bottomNavigationView.selectedItemId = R.id.student_study

        viewPager.adapter = StudentMainPagerAdapter(supportFragmentManager, fragments)
        // A limit equal to the page count keeps every tab's fragment alive instead of recreating
        // it on swipe.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.currentItem = 1

        // Calls the event handler directly to set the initial notice badge from the current
        // account.
        onEventMainThread(studentAccount)
        NoticeDialog.show(this)
        SelectCityGradeDialog.show(this, studentAccount)
        WechatBindDialog.checkBinding(this, session)

        // After one second, passes the current account to checkAndPrompt via handleAccount.
        Handler().postDelayed({
            handleAccount(this, getCurrentAccount())
        }, 1000L)

        // Subscribed last. A PublishSubject replays nothing, so count events pushed into it before
        // this call never reach the badge.
        subscribeHomeworkCount()
    }

    override fun promptBindPhone(activity: AuthenticatedActivity) {
        showBindPhoneDialog(activity)
    }

    override fun onBackPressed() {
        exitOnDoubleBack()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(account: User2) {
        // The account must carry studentExtra; a null value throws here. A positive unread count
        // shows a numberless dot on the "me" tab.
        val extra = account.studentExtra!!
        if (extra.unreadedNoticesCount > 0) {
            val badge = bottomNavigationView.getOrCreateBadge(R.id.student_me)
            badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
        } else {
            bottomNavigationView.removeBadge(R.id.student_me)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.student_homework) {
            viewPager.currentItem = 0
        } else if (item.itemId == R.id.student_study) {
            viewPager.currentItem = 1
        } else if (item.itemId == R.id.student_errorbag) {
            viewPager.currentItem = 2
        } else if (item.itemId == R.id.student_me) {
            viewPager.currentItem = 3
        }
        return true
    }

    override fun onResume() {
        if (accountState.isDebugMode) {
            SystemVersionChecker.showLowVersionWarning(this)
        }
        PrivacyUpdateChecker(this).showPrivacyUpdateIfNeeded()
        super.onResume()
    }

    fun handleAccount(activity: AuthenticatedActivity, account: User2) {
        checkAndPrompt(activity, account)
    }

    /**
     * Restricted only when both hold: personal purchase is not allowed and the membership has
     * expired. An account whose membership has not expired is never restricted.
     */
    fun isPurchaseRestricted(account: User2): Boolean {
        return !account.allowPersonalPurchase() && account.isMemberExpired
    }

    private val eventSubject = PublishSubject.create<WorkathonerInfoCountEvent>()

    /**
     * The badge total is unrevised plus unfinished papers. For example, 2 unrevised and 3
     * unfinished give a badge of 5.
     */
    private object UnfinishedCountMapper : Function<HomeworkPaperCounts, Int> {
        override fun apply(it: HomeworkPaperCounts): Int = it.unrevisedHomeworkPapersCount() + it.unfinishedHomeworkPapersCount()
    }

    private object WorkathonerInfoKeyMapper : Function<WorkathonerInfoCountEvent, String> {
        override fun apply(it: WorkathonerInfoCountEvent): String = it.workathonerId() + "-" + it.action()
    }

    /**
     * Ignoring errors keeps an error reaching the subscriber from being rethrown, though it still
     * ends the subscription.
     */
    private object NoOpErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    // Keeps the homework tab badge in sync with incoming count events
    fun subscribeHomeworkCount() {
        // Consecutive events with the same id-action key are dropped, but the same key passes
        // again after a different one. Events that need a refetch ask the server for counts; the
        // rest carry their own count.
        eventSubject
            .distinctUntilChanged(WorkathonerInfoKeyMapper)
            .flatMap { homeworkStatus: WorkathonerInfoCountEvent ->
                if (homeworkStatus.needsRefetch()) {
                    val request = WorkathonerInfoPaginationRequest()
                    request.setPath()
                    request.setLimit(1)
                    // A failed request becomes an empty stream, so the badge keeps its last value
                    // and the outer pipeline stays alive.
                    this@StudentMainActivity.request<HomeworkPaperCounts>(request).map(UnfinishedCountMapper)
                        .onErrorResumeNext(Observable.empty<Int>())
                } else {
                    Observable.just(homeworkStatus.unfinishedCount())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ unfinished ->
                updateHomeworkBadge(unfinished)
            }, NoOpErrorHandler)
    }

    @Subscribe
    fun onEventMainThread(event: WorkathonerInfoCountEvent) {
        eventSubject.onNext(event)
    }

    @Subscribe
    fun onEventMainThread(event: EmptyStudentWorkoutStub) {
        // Index 2 holds SubjectTabsFragment only when the errorbag tab exists. Otherwise it holds
        // the "me" fragment and the event is ignored.
        if (fragments[2] !is com.ll100.leaf.ui.student_errorbag.SubjectTabsFragment) {
            return
        }
        viewPager.currentItem = 2

        // instantiateItem returns the fragment the adapter already manages for position 2,
        // creating it through getItem if needed, so loadData runs on the instance being shown.
        val currentFragment = viewPager.adapter?.instantiateItem(viewPager, 2) as com.ll100.leaf.ui.student_errorbag.SubjectTabsFragment
        currentFragment.loadData()
    }
}
