/*
 * Hosts a student's error-bag screen for one subject and semester. It shows three fragments in
 * tabs on a ViewPager, a VIP warning banner, and a toolbar menu whose popup starts redo or
 * strengthen practice. onSafeCreate reads the subject, stats and semester list from the intent,
 * builds the fragments, then calls applyAccount to push the account into the banner and the
 * category fragment. Later User2 events from EventBus run applyAccount again. Each popup button
 * checks the subscription for the subject's ticket code before launching
 * SelectQuestionContainerActivity.
 */
package com.ll100.leaf.ui.student_errorbag

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import lib.common.layout.ContentLayout
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.ErrorbagStatsBySemesters
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.utils.EventBusUtils
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_errorbag_container)
class StudentErrorbagActivity : AuthenticatedActivity() {
    /**
     * Replaced by applyAccount on each User2 event, so the popup's subscription checks read the
     * latest account.
     */
    lateinit var account: User2
    lateinit var subject: Subject2
    lateinit var errorbagCategoryListFragment: CategoryListFragment
    lateinit var errorbagTextbookFragment: ErrorbagCoursewareFragment
    lateinit var errorbagUnitModuleFragment: ErrorbagUnitFragment
    lateinit var statistic: ErrorbagStatsBySemesters
    private var semesters: List<Exam> = mutableListOf()
    /**
     * Null when no semester in the list has statistic.semesterId. The toolbar then falls back to a
     * default title, the fragments receive null, and the practice extras omit it.
     */
    private var semester: Exam? = null
    val vipWarningView by bindView<VipWarningView>(R.id.errorbag_vip_warning)
    val viewPager by bindView<ViewPager>(R.id.errorbag_viewpager)
    val tabLayout by bindView<TabLayout>(R.id.errorbag_tab_layout)
    val dividerView by bindView<View>(R.id.divider_view)

    /**
     * Opens the question selector in redo mode, passing the selected tab index (0, 1 or 2) as
     * currentPosition.
     */
    private fun startRedoPractice() {
        val params = arrayOf<Pair<String, Any?>>(
                "type" to "redo",
                "currentPosition" to viewPager.currentItem,
                "semester" to semester,
                "subject" to subject,
                "menuString" to "开始重做"
        )
        val bundle = Bundle()
        // Entries without a value are left out of the extras
        for (pair in params) {
            if (pair.second != null) {
                // Anko's bundleOf chooses the typed put for each value (Int, String or
                // Serializable), and the result is merged into the single bundle.
                bundle.putAll(bundleOf(pair.first to pair.second!!))
            }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        startActivity(intentFor<SelectQuestionContainerActivity>().putExtras(bundle))
        // An exit animation of 0 keeps this activity still while the new one slides up from the
        // bottom.
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    /**
     * Same flow as startRedoPractice; only the type and menuString values differ.
     */
    private fun startStrengthenPractice() {
        val params = arrayOf<Pair<String, Any?>>(
                "type" to "strengthen",
                "currentPosition" to viewPager.currentItem,
                "semester" to semester,
                "subject" to subject,
                "menuString" to "开始强化"
        )
        val bundle = Bundle()
        // Entries without a value are left out of the extras
        for (pair in params) {
            if (pair.second != null) {
                bundle.putAll(bundleOf(pair.first to pair.second!!))
            }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        startActivity(intentFor<SelectQuestionContainerActivity>().putExtras(bundle))
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    private fun updateVipWarning(account: User2) {
        val ticketCode = subject.ticketCode
        // The banner is hidden only when the account is subscribed to this subject's ticket code;
        // otherwise the view shows the unavailable state.
        if (account.subscribed(ticketCode)) {
            vipWarningView.visibility = View.GONE
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.showUnavailable(account, accountState, ticketCode, this)
        }

    }

    private fun showPopupMenu() {
        val popupWindow = PopupWindow(this)
        popupWindow.contentView = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Gives the popup a transparent background drawable instead of leaving it without one.
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
        popupWindow.isFocusable = true
        popupWindow.isTouchable = true
        popupWindow.isOutsideTouchable = true

        // Dims the activity window while the popup is open. The dismiss listener restores alpha 1
        // and clears FLAG_DIM_BEHIND, so every path that dismisses the popup undoes the dim.
        val attributes = window.attributes
        attributes.alpha = 0.9f
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = attributes
        popupWindow.setOnDismissListener {
            val lp = window.attributes
            lp.alpha = 1f
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.attributes = lp
        }
        // Offsets of -20dp and -18dp pull the popup left and up relative to the menu button.
        popupWindow.showAsDropDown(menuButton, dip(-20), dip(-18))

        val repeat = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)
        val strength = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)

        val ticket = subject.ticketCode
        repeat.setOnClickListener {
            // When not subscribed, the reminder dialog opens and the popup stays open. When
            // subscribed, the popup is dismissed first, which also clears the dim, and then
            // practice starts.
            if (!account.subscribed(ticket)) {
                AccountReminderDialog(this, accountState, account, ticket).show()
                return@setOnClickListener
            } else {
                popupWindow.dismiss()
                startRedoPractice()
            }
        }

        strength.setOnClickListener {
            if (!account.subscribed(ticket)) {
                AccountReminderDialog(this, accountState, account, ticket).show()
                return@setOnClickListener
            } else {
                popupWindow.dismiss()
                startStrengthenPractice()
            }
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        EventBusUtils.registerIfNeeded(this)

        this.account = getStudentAccount()
        // Each cast throws if its extra is missing, because null can't be cast to these non-null
        // types.
        subject = intent.getSerializableExtra("subject") as Subject2
        statistic = intent.getSerializableExtra("errorbagStatistic") as ErrorbagStatsBySemesters
        semesters = intent.getSerializableExtra("semesters") as List<Exam>
        // For example, with semesterId 7 and semesters whose ids are 5 and 7, the second one is
        // chosen.
        semester = semesters.find { semester -> semester.id == statistic.semesterId }

        setToolbarTitle(semester?.title ?: "本学期")
        errorbagUnitModuleFragment = ErrorbagUnitFragment.newInstance(semester, subject)
        errorbagTextbookFragment = ErrorbagCoursewareFragment.newInstance(semester, subject)
        errorbagCategoryListFragment = CategoryListFragment.newInstance(semester, subject)

        // The adapter and the tab binding are attached only once, while the ViewPager has no
        // adapter yet.
        if (viewPager.adapter == null) {
            viewPager.adapter = TitlePagerAdapter(supportFragmentManager)
            tabLayout.setupWithViewPager(viewPager)
        }
        // Must run after the fragments are created, because applyAccount reads the lateinit
        // errorbagCategoryListFragment.
        applyAccount(account)

        setMenuAction("强化") {
            showPopupMenu()
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onSafeCreate so that events stop reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(account: User2) {
        applyAccount(account)
    }

    private fun applyAccount(account: User2) {
        this.account = account
        updateVipWarning(account)
        errorbagCategoryListFragment.setAccount(account)
    }

    /**
     * Maps the three tab positions to the fragments built in onSafeCreate. Position 0 is the unit
     * fragment, 1 is the courseware fragment, and anything else is the category list.
     */
    inner class TitlePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val titles = arrayOf("同步", "综合", "题型")
        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(i: Int): Fragment {
            if (i==0) return errorbagUnitModuleFragment
            if (i==1) return errorbagTextbookFragment
            return errorbagCategoryListFragment
        }

        /**
         * FragmentPagerAdapter reuses a fragment already in the FragmentManager, such as one
         * restored after recreation, instead of calling getItem. The field is repointed at that
         * instance and given the account so applyAccount keeps reaching the fragment that is
         * actually shown.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is CategoryListFragment && fragment !== errorbagCategoryListFragment) {
                errorbagCategoryListFragment = fragment
                fragment.setAccount(account)
            }
            return fragment
        }

        override fun getPageTitle(i: Int): CharSequence {
            return titles[i]
        }

        override fun saveState(): Parcelable? {
            return null
        }
    }
}
