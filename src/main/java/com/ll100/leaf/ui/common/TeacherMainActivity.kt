/*
 * Hosts the teacher's five-tab home screen: a MainViewPager whose adapter creates one fragment per
 * position, switched by a BottomNavigationView. onSafeCreate wires the pager and menu, sets the
 * initial badges for unread notices and cart size, then runs a delayed account check. EventBus
 * delivers account updates and cart changes to the onEventMainThread overloads, which refresh
 * those two badges.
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
import com.ll100.leaf.model.User2
import com.ll100.leaf.push.PrivacyUpdateChecker
import com.ll100.leaf.ui.common.account.PhoneBindPrompt
import com.ll100.leaf.ui.common.other.SystemVersionChecker
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.teacher_cart.CartChangedEvent
import com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagFragment
import com.ll100.leaf.ui.teacher_me.MainContainerFragment
import com.ll100.leaf.ui.teacher_taught.TeacherStudyFragment
import com.ll100.leaf.ui.teacher_workout.TeacherHomeworkContainerFragment
import com.ll100.leaf.utils.EventBusUtils
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotterknife.bindView

@ContentLayout(R.layout.activity_main)
class TeacherMainActivity : AuthenticatedActivity(), PhoneBindPrompt, BottomNavigationView.OnNavigationItemSelectedListener {

    val viewPager: MainViewPager by bindView(R.id.main_tab_content)
    val bottomNavigationView: BottomNavigationView by bindView(R.id.main_tab)

    companion object {
        // Must match the five positions handled in TeacherMainPagerAdapter.getItem and the five
        // menu items mapped in onNavigationItemSelected.
        private const val PAGE_COUNT = 5
    }

    inner class TeacherMainPagerAdapter(fm: FragmentManager, private var pageCount: Int) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int = pageCount

        /**
         * Creates a new fragment for each requested position; any position from 4 up gets the "me"
         * fragment.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> TeacherHomeworkContainerFragment()
                1 -> TeacherStudyFragment()
                2 -> TeacherErrorbagFragment()
                3 -> TeacherCartFragment()
                else -> MainContainerFragment()
            }
        }
    }

    private fun updateCartBadge() {
        // Recounts from the session on each call. A null id set counts as 0, so the badge is
        // removed, while 3 selected ids show a badge of 3.
        val count = session.selectedCartQuestionIds.get()?.size ?: 0
        if (count > 0) {
            val badge = bottomNavigationView.getOrCreateBadge(R.id.teacher_cart)
            badge.number = count
            badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
        } else {
            bottomNavigationView.removeBadge(R.id.teacher_cart)
        }
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        EventBusUtils.registerIfNeeded(this)

        bottomNavigationView.inflateMenu(R.menu.teacher_main_menu)
        viewPager.adapter = TeacherMainPagerAdapter(supportFragmentManager, PAGE_COUNT)
        // Keeps all five pages alive rather than recreating them on swipe.
        viewPager.offscreenPageLimit = PAGE_COUNT
        viewPager.currentItem = 1
        // The listener is attached only after this line, so selecting the study item fires no
        // callback; the page is set directly just above.
        bottomNavigationView.selectedItemId = R.id.teacher_study
        bottomNavigationView.setOnNavigationItemSelectedListener(this)

        // Calls the handler directly to set the initial notice badge.
        onEventMainThread(getTeacherAccount())
        updateCartBadge()

        // After one second, passes the current account to checkAndPrompt via handleAccount.
        Handler().postDelayed({
            handleAccount(this, getCurrentAccount())
        }, 1000L)

        NoticeDialog.show(this)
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
        // The account must carry teacherExtra; a null value throws. Unread notices show as a
        // numberless dot on the "me" tab.
        val extra = account.teacherExtra!!
        if (extra.unreadedNoticesCount > 0) {
            val badge = bottomNavigationView.getOrCreateBadge(R.id.teacher_me)
            badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
        } else {
            bottomNavigationView.removeBadge(R.id.teacher_me)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Indices follow the getItem order: homework 0, study 1, errorbag 2, cart 3, me 4. An
        // unknown id leaves the page unchanged.
        when (item.itemId) {
            R.id.teacher_homework -> viewPager.currentItem = 0
            R.id.teacher_study -> viewPager.currentItem = 1
            R.id.teacher_errorbag -> viewPager.currentItem = 2
            R.id.teacher_cart -> viewPager.currentItem = 3
            R.id.teacher_me -> viewPager.currentItem = 4
        }
        return true
    }

    override fun onResume() {
        // Both checks run on every resume, and the version warning runs only in debug mode.
        if (accountState.isDebugMode) {
            SystemVersionChecker.showLowVersionWarning(this)
        }
        PrivacyUpdateChecker(this).showPrivacyUpdateIfNeeded()
        super.onResume()
    }

    fun handleAccount(activity: AuthenticatedActivity, account: User2) {
        checkAndPrompt(activity, account)
    }

    @Subscribe
    fun onEventMainThread(cartQuestionSelectChanged: CartChangedEvent) {
        updateCartBadge()
    }
}
