/*
 * Loads the teacher's teacherships and the semester list together, once, on the first show, then
 * builds one pager page per teachership. loadData fills the two shared lists before setupTabs
 * reads them, so setupTabs runs only after both requests have answered. If either request fails,
 * the error is shown and no pages are built.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.SemestersRequest
import com.ll100.leaf.client.TeacherTeachershipInfos
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import lib.common.layout.ContentLayout

/**
 * Teacher error-bag tab: one page per teachership (class), each listing the class's wrong-question
 * statistics by semester.
 */
@ContentLayout(R.layout.fragment_student_error_bag)
class TeacherErrorbagFragment : BaseLeafFragment() {

    val title: TextView by bindView(R.id.toolbar_title)
    val tabLayout: TabLayout by bindView(R.id.student_errorbag_tab_layout)
    val viewPager: ViewPager by bindView(R.id.student_errorbag_view_pager)
    val dividerView: View by bindView(R.id.content_divider_view)

    /**
     * Filled by loadData and handed to the pager adapter. Both lists are cleared before refilling,
     * so a repeated load never duplicates entries.
     */
    val teacherships: MutableList<TeachershipInfo> = ArrayList()
    val semesters: MutableList<Exam> = ArrayList()

    /**
     * Only the first show loads; the pages refresh themselves by pull-to-refresh.
     */
    private var loaded = false

    override fun onInitialize() {
        super.onInitialize()
        title.text = "错题本"
    }

    override fun onShow() {
        super.onShow()
        if (!loaded) {
            loaded = true
            loadData()
        }
    }

    private fun setupTabs() {
        // An empty list still gets an adapter, which leaves the pager with no pages behind the
        // alert.
        if (teacherships.isEmpty()) {
            userBaseActivity.showAlertDialog("您尚未加入班级")
        }
        // Child fragments, so each page's parentFragment is this tab and can reach dividerView.
        viewPager.adapter = TeachershipPagerAdapter(childFragmentManager, teacherships, semesters)
        // Keeps up to three pages on each side of the current one alive, so switching among nearby
        // classes does not rebuild them.
        viewPager.offscreenPageLimit = 3
        tabLayout.setupWithViewPager(viewPager)
        // A single class needs no tab strip.
        tabLayout.visibility = if (teacherships.size > 1) View.VISIBLE else View.GONE
    }

    fun loadData() {
        userBaseActivity.showProgress("加载中....")

        // Teacherships and semesters are both needed before any page can be built.
        Observable.zip(fetchTeacherships(), fetchSemesters(), BiFunction<List<TeachershipInfo>, List<Exam>, Boolean> { teacherships, semesters ->
            this.teacherships.clear()
            // The zipped value is only the result of the last addAll and is ignored; the
            // subscriber relies on the filled lists instead.
            this.teacherships.addAll(teacherships)
            this.semesters.clear()
            this.semesters.addAll(semesters)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // The progress dialog opened in loadData is dismissed on both outcomes.
            userBaseActivity.dismissCurrentDialog()
            setupTabs()
        }, {
            userBaseActivity.dismissCurrentDialog()
            userBaseActivity.showError(it)
        })
    }

    /**
     * Both fetch methods go through the activity's request, and zip waits for the Observable each
     * one returns.
     */
    fun fetchTeacherships(): Observable<ArrayList<TeachershipInfo>> {
        val request = TeacherTeachershipInfos().apply { usePathTeachershipInfos() }
        return userBaseActivity.request(request)
    }

    fun fetchSemesters(): Observable<ArrayList<Exam>> {
        val request = SemestersRequest().apply { usePath() }
        return userBaseActivity.request(request)
    }
}
