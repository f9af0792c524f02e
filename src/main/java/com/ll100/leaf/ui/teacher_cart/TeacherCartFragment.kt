/*
 * Runs the teacher's question cart screen. On first show it loads one teachership and then builds
 * a two-page pager of cart lists, one for "my" and one for "school" courseware. A floating button
 * shows how many questions are selected and tints itself by that count; it is refreshed on load
 * and on each CartChangedEvent received through EventBus, which is registered in onInitialize and
 * unregistered in onDestroy. The toolbar menu opens a subject picker, and its result may swap the
 * teachership and rebuild the pager.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionCounterButton
import com.ll100.leaf.utils.EventBusUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_teacher_cart)
class TeacherCartFragment : BaseLeafFragment() {

    /**
     * Replaced on every setupPager call so the child pages follow the current teachership.
     */
    lateinit var pagerAdapter: CartPagerAdapter
    /**
     * Set only after a successful load or a subject pick; reading it earlier throws, which is why
     * completion checks isInitialized.
     */
    lateinit var teachership: Teachership
    val tabLayout by bindView<TabLayout>(R.id.teacher_cart_tab_layout)
    val viewPager by bindView<ViewPager>(R.id.teacher_cart_viewpager)
    val toolbarMenu by bindView<TextView>(R.id.toolbar_menu)
    val toolbarTitle by bindView<TextView>(R.id.toolbar_title)
    val actionButton by bindView<FloatingDraggableActionCounterButton>(R.id.teacher_cart_publish_float)

    /**
     * Keeps the loading dialog and the fetch to the first onShow of this fragment instance.
     */
    private var loaded = false

    companion object {
        private const val TEACHERSHIP_REQUEST_CODE = 102

        fun getRequestCode(): Int {
            return TEACHERSHIP_REQUEST_CODE
        }
    }

    /**
     * Yields null for an empty list instead of throwing.
     */
    private object FirstTeachershipExtractor : Function<ArrayList<TeachershipInfo>, Teachership?> {
        override fun apply(t: ArrayList<TeachershipInfo>): Teachership? {
            return t.firstOrNull()?.teachership
        }
    }

    /**
     * Must run after teachership is set, because the pager adapter builds its pages from it during
     * construction.
     */
    private fun setupPager() {
        val fragmentManager = childFragmentManager
        pagerAdapter = CartPagerAdapter(fragmentManager)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun loadTeachership() {
        // onNext handles a teachership, onError reports the failure, and onComplete catches the
        // case where no value came at all. Every path that shows a result also dismisses the
        // progress dialog.
        fetchTeachership().observeOn(AndroidSchedulers.mainThread()).subscribe({ teachershipInfo ->
            userBaseActivity.dismissCurrentDialog()

            if (teachershipInfo == null) {
                userBaseActivity.showToast("您尚未加入班级")
                return@subscribe
            }

            teachership = teachershipInfo
            toolbarMenu.text = teachership.subjectName

            setupPager()
            // A missing id set counts as zero, which gives the gray tint.
            val count = userBaseActivity.session.selectedCartQuestionIds.get()?.size ?: 0
            actionButton.count = count
            if (count > 0) {
                actionButton.backgroundTintList = ContextCompat.getColorStateList(userBaseActivity, R.color.teacher_theme)
            } else {
                actionButton.backgroundTintList = ContextCompat.getColorStateList(userBaseActivity, R.color.light_gray)
            }
            actionButton.setOnClickListener({
                startActivityForResult(userBaseActivity.intentFor<CartQuestionListActivity>("teachership" to teachership), CartQuestionListActivity.getFinishRequestCode())
            })
            toolbarMenu.setOnClickListener {
                startActivityForResult(userBaseActivity.intentFor<CartSelectSubjectActivity>("teachership" to teachership), getRequestCode())
            }

        }, { error ->
            userBaseActivity.dismissCurrentDialog()
            userBaseActivity.showError( error)
        }, {
            // An empty source completes without onNext, so teachership stays unset and the same
            // "not in a class" toast is shown. After a real value, onNext has already set it and
            // completion does nothing.
            if (!this::teachership.isInitialized) {
                userBaseActivity.dismissCurrentDialog()
                userBaseActivity.showToast("您尚未加入班级")
            }
        })
    }

    /**
     * Prefers the account's primary teachership. Otherwise it takes the first entry of the
     * session's default teachership list, and an empty list becomes an empty observable rather
     * than a null value.
     */
    fun fetchTeachership(): Observable<Teachership?> {
        val primaryTeachership = userBaseActivity.getTeacherAccount().teacherExtra?.primaryTeachership
        var observable: Observable<Teachership?>
        if (primaryTeachership != null) {
            observable = Observable.just(primaryTeachership)
        } else {
            observable = userBaseActivity.session.teachershipInfos.getDefault().flatMap { infos ->
                FirstTeachershipExtractor.apply(infos)?.let { Observable.just<Teachership?>(it) } ?: Observable.empty<Teachership?>()
            }
        }
        return observable
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the subject picker's result is handled here; other request codes, such as the
        // question list's, fall through to super only.
        if (resultCode == Activity.RESULT_OK && requestCode == TEACHERSHIP_REQUEST_CODE) {
            val teachershipInfo = data?.getSerializableExtra("teachership") as TeachershipInfo
            // Compared with equals, so picking the current teachership again does not rebuild the
            // pager or reset its pages.
            if (teachershipInfo.teachership != teachership) {
                teachership = teachershipInfo.teachership
                toolbarMenu.text = teachership.subjectName
                setupPager()
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Runs the same count and tint logic as the initial load, so the button tracks selection
     * changes made on other screens.
     */
    @Subscribe
    fun onEventMainThread(cartQuestionSelectChanged: CartChangedEvent) {
        val count = userBaseActivity.session.selectedCartQuestionIds.get()?.size ?: 0
        actionButton.count = count
        if (count > 0) {
            actionButton.backgroundTintList = ContextCompat.getColorStateList(userBaseActivity, R.color.teacher_theme)
        } else {
            actionButton.backgroundTintList = ContextCompat.getColorStateList(userBaseActivity, R.color.light_gray)
        }
    }

    /**
     * The toolbar is set on every show, but the load runs only once because of loaded.
     */
    override fun onShow() {
        toolbarTitle.text = "组题"
        toolbarMenu.visibility = View.VISIBLE
        super.onShow()
        if (!loaded) {
            loaded = true
            userBaseActivity.showProgress("加载中...")
            loadTeachership()
        }
    }

    /**
     * Registration here pairs with the unregister in onDestroy.
     */
    override fun onInitialize() {
        EventBusUtils.registerIfNeeded(this)
        actionButton.backgroundTintList = ContextCompat.getColorStateList(userBaseActivity, R.color.light_gray)
        super.onInitialize()
    }

    /**
     * An inner class, so it can read the fragment's teachership when it builds its pages.
     */
    inner class CartPagerAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fm) {
        private val titles = listOf("我的课件", "学校课件")

        /**
         * Pages are made once per adapter, in the same order as titles, so position 0 is "my" and
         * position 1 is "school".
         */
        private var fragments: List<CartListByGradeFragment> =
                listOf("my", "school").map { CartListByGradeFragment.newInstance(it, teachership) }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
