/*
 * Hosts the teacher's homework screen: three tabbed homework lists in a view pager, plus a popup
 * for publishing homework. onLoadData must run first. It registers the fragment on the event bus
 * and builds the tabs, and onDestroy unregisters it. WorkathonStat events update the unconfirmed
 * count, which shows or hides a badge on the second tab. Placeholder and EmptyPlaceholder events
 * clear the stored count and stamp lastUpdated. The publish popup dims the activity window while
 * it is open and restores it on dismissal, and both of its options open ClazzListActivity.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.WorkathonStat
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.utils.EventBusUtils

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime

@ContentLayout(R.layout.fragment_teacher_homework_container)
class TeacherHomeworkContainerFragment : BaseLeafFragment() {
    lateinit var recycleAdapter: TabPagerAdapter
    val viewPager by bindView<ViewPager>(R.id.teacher_homework_view_pager)
    val tabLayout by bindView<TabLayout>(R.id.homework_tab_layout)
    val dividerView by bindView<View>(R.id.divider_view)
    val publishTextView by bindView<TextView>(R.id.publish_text_view)
    /**
     * Set when the fragment is created and re-stamped when the unconfirmed count changes or a
     * placeholder event arrives. Outside code can read it but cannot set it.
     */
    var lastUpdated: DateTime = DateTime.now()
        private set
    /**
     * Null until the first WorkathonStat arrives, and again after a placeholder event.
     */
    private var unconfirmedStat: WorkathonStat? = null

    /**
     * Index 1 depends on the page order set in onLoadData, where the second page is the
     * unconfirmed one. The assertion throws if called before the tabs exist.
     */
    fun refreshTabBadge() {
        val tab = tabLayout.getTabAt(1)!!
        // A missing stat counts as zero, which removes the badge. Any count above zero adds a
        // badge with no number and a label with a trailing space.
        if ((unconfirmedStat?.count ?: 0) > 0) {
            tab.text = "未批改 "
            tab.getOrCreateBadge()
        } else {
            tab.text = "未批改"
            tab.removeBadge()
        }
    }

    /**
     * Opens the class list with the exam-mode extra set to true, slides it in from the bottom,
     * then closes the popup.
     */
    private fun openClazzList(popupWindow: PopupWindow) {
        val intent = userBaseActivity.intentFor<ClazzListActivity>()
        intent.putExtra("isExamMode", true)
        startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0)
        userBaseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        popupWindow.dismiss()
    }

    /**
     * 发布作业的弹窗
     */
    private fun showPublishPopup() {
        // The popup is focusable and touchable outside, so a tap outside the popup closes it.
        val popupWindow = PopupWindow(userBaseActivity)
        val view = LayoutInflater.from(userBaseActivity).inflate(R.layout.pop_teacher_publish, null)
        popupWindow.contentView = view
        popupWindow.width = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isFocusable = true
        popupWindow.isTouchable = true
        popupWindow.isOutsideTouchable = true
        // The activity window is dimmed while the popup is open. WindowAlphaResetListener undoes
        // the alpha and the dim flag when the popup closes.
        val lp = userBaseActivity.window.attributes
        lp.alpha = 0.9f
        userBaseActivity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        userBaseActivity.window.attributes = lp
        popupWindow.setOnDismissListener(WindowAlphaResetListener(userBaseActivity.window))
        // The negative dip offsets move the popup 20dp left and 10dp up from the publish button's
        // lower-left corner.
        popupWindow.showAsDropDown(
            publishTextView, userBaseActivity.dip(-20),
            userBaseActivity.dip(-10)
        )
        val repeat = popupWindow.contentView.findViewById(R.id.popup_window_repeat) as TextView
        val strength = popupWindow.contentView.findViewById(R.id.popup_window_strength) as TextView

        // Opens the same class list as openClazzList, but without the exam-mode extra.
        repeat.setOnClickListener {
            val intent = userBaseActivity.intentFor<ClazzListActivity>()
            startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0)
            userBaseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            popupWindow.dismiss()
        }

        strength.setOnClickListener {
            openClazzList(popupWindow)
        }
    }

    /**
     * Resets the given window to full opacity and clears its dim flag. It must be the same window
     * that the popup dimmed.
     */
    class WindowAlphaResetListener(
        private val _window: Window
    ) : PopupWindow.OnDismissListener {
        override fun onDismiss() {
            val lp = _window.attributes
            lp.alpha = 1.0f
            _window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            _window.attributes = lp
        }
    }

    /**
     * Builds one HomeworkListFragment per map key, once, when the adapter is created. Page titles
     * come from the map values in the same insertion order: index 1 gives the second entry's
     * title.
     */
    inner class TabPagerAdapter(fm: FragmentManager, private val pages: LinkedHashMap<String, String>) : FragmentPagerAdapter(fm) {
        private var fragments = pages.map { HomeworkListFragment.newInstance(it.key) }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(i: Int): Fragment {
            return fragments[i]
        }

        override fun getPageTitle(i: Int): CharSequence? {
            return this.pages.toList()[i].second
        }
    }


    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onLoadData() {
        EventBusUtils.registerIfNeeded(this)

        publishTextView.setOnClickListener {
            showPublishPopup()
        }

        val pages = linkedMapOf("focusable" to "关注", "unconfirmed" to "未批改", "" to "全部")
        recycleAdapter = TabPagerAdapter(childFragmentManager, pages)
        viewPager.adapter = recycleAdapter
        // A limit equal to the page count keeps all three list fragments alive while switching
        // tabs.
        viewPager.offscreenPageLimit = pages.size
        tabLayout.setupWithViewPager(viewPager)

        publishTextView.visibility = View.VISIBLE
        // Turns off child clipping on each ViewGroup child of the tab layout, so the children's
        // content can draw outside their bounds. The range includes childCount, where getChildAt
        // returns null and the type check skips it.
        for (i in 0..tabLayout.childCount) {
            if (tabLayout.getChildAt(i) is ViewGroup) {
                val tabStrip = tabLayout.getChildAt(i) as ViewGroup
                tabStrip.clipChildren = false
            }
        }
    }

    @Subscribe
    fun onEventMainThread(event: WorkathonStat) {
        // The first stat is stored and shown without changing lastUpdated. Later stats only take
        // effect when the count differs. For counts 3, 3, 5: the first 3 is shown, the second is
        // ignored, and 5 re-stamps lastUpdated and refreshes the badge.
        if (unconfirmedStat == null) {
            unconfirmedStat = event
            refreshTabBadge()
        } else if (event.count != unconfirmedStat!!.count) {
            lastUpdated = DateTime.now()
            unconfirmedStat = event
            refreshTabBadge()
        }
    }

    @Subscribe
    fun onEventMainThread(event: Placeholder) {
        lastUpdated = DateTime.now()
        unconfirmedStat = null
    }

    @Subscribe
    fun onEventMainThread(workathonPublished: EmptyPlaceholder) {
        lastUpdated = DateTime.now()
        unconfirmedStat = null
    }
}
