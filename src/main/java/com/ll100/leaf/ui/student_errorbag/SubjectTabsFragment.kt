/*
 * Builds the error-bag screen's subject tabs, with one ViewPager page per subject of the student's
 * grade, each page an ErrorbagStatsFragment. The first onShow, and any onRefresh, runs loadData.
 * loadData fetches subjects and semesters in parallel, then the per-semester stats, and finally
 * calls setupTabs on the main thread. The fetched lists live in the fragment's own fields.
 * setupTabs groups the stats by subject id and installs a new SubjectPagerAdapter over them, and
 * each adapter takes a new generation number so page ids never repeat across reloads.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.SemestersRequest
import com.ll100.leaf.client.StudentErrorbagStatsBySemester
import com.ll100.leaf.client.StudentGradeSubjects
import com.ll100.leaf.model.ErrorbagStatsBySemesters
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_student_error_bag)
class SubjectTabsFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {

    val title: TextView by bindView(R.id.toolbar_title)
    val tableLayout: TabLayout by bindView(R.id.student_errorbag_tab_layout)
    val viewPager: ViewPager by bindView(R.id.student_errorbag_view_pager)
    val dividerView: View by bindView(R.id.content_divider_view)
    lateinit var recycleAdapter: SubjectTabsFragment.SubjectPagerAdapter
    /**
     * Guards onShow so the automatic load happens only the first time the fragment is shown; later
     * reloads go through onRefresh.
     */
    private var loaded = false
    val subjects: MutableList<Subject2> = ArrayList()
    val semesters: MutableList<Exam> = ArrayList()
    val subjectStats: MutableList<ErrorbagStatsBySemesters> = ArrayList()
    /**
     * Rebuilt in setupTabs from subjectStats, and a subject with no stats has no key here.
     */
    private var subjectStatsMap: Map<Long, List<ErrorbagStatsBySemesters>> = hashMapOf()

    override fun onInitialize() {
        super.onInitialize()
        title.text = "错题袋"
    }

    override fun onShow() {
        super.onShow()

        if (!loaded) {
            loaded = true
            loadData()
        }
    }

    private fun setupTabs() {
        subjectStatsMap = subjectStats.groupBy { it.subjectId }
        tableLayout.setupWithViewPager(viewPager)
        recycleAdapter = SubjectPagerAdapter(
                childFragmentManager,
                subjects, semesters, subjectStatsMap)

        viewPager.adapter = recycleAdapter
        // Keeps up to three pages on each side of the current one alive instead of recreating them
        // on every swipe.
        viewPager.offscreenPageLimit = 3
        recycleAdapter.notifyDataSetChanged()
    }

    override fun onRefresh() {
        loadData()
    }

    fun loadData() {
        userBaseActivity.showProgress("加载中....")

        val account = userBaseActivity.getCurrentAccount()
        // The grade falls back from the primary class's grade code, to the account's primary
        // grade, to Grade.defaultCode(). studentExtra itself must be non-null.
        val gradeCode = account.studentExtra!!.primaryClazz?.gradeCode ?: account.primaryGrade?.code ?: Grade.defaultCode()

        // Subjects and semesters are loaded together before the per-subject stats
        Observable.zip(fetchSubjects(gradeCode), fetchSemesters(), BiFunction<List<Subject2>, List<Exam>, Boolean> { subjects, semesters ->
            this.subjects.clear()
            // The Boolean this lambda returns comes from the last addAll and is ignored. flatMap
            // uses the emission only as the signal to fetch stats once both lists are filled.
            this.subjects.addAll(subjects)

            this.semesters.clear()
            this.semesters.addAll(semesters)
        }).flatMap { fetchSubjectStats() }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            // The progress dialog opened by showProgress is closed on both the success path and
            // the error path.
            userBaseActivity.dismissCurrentDialog()

            subjectStats.clear()
            subjectStats.addAll(it)

            setupTabs()
        }, Consumer {
            userBaseActivity.dismissCurrentDialog()
            userBaseActivity.showError(it)
        })

    }

    fun fetchSubjectStats(): Observable<ArrayList<ErrorbagStatsBySemesters>> {
        val request = StudentErrorbagStatsBySemester().apply { usePathErrorbagStats() }
        return userBaseActivity.request(request)
    }

    fun fetchSubjects(gradeCode: String): Observable<ArrayList<Subject2>> {
        val request = StudentGradeSubjects().apply {
            resolvePath()
            setGrade(gradeCode)
        }
        return userBaseActivity.request(request)
    }

    fun fetchSemesters(): Observable<ArrayList<Exam>> {
        val request = SemestersRequest().apply { usePath() }
        return userBaseActivity.request(request)
    }

    class SubjectPagerAdapter(
            fm: FragmentManager,
            private val subjects: List<Subject2>,
            private val semesters: List<Exam>,
            private val subjectStats: Map<Long, List<ErrorbagStatsBySemesters>>
    ) : FragmentPagerAdapter(fm) {

        /**
         * Drawn from the shared counter at construction, so each call to setupTabs yields a higher
         * number than the one before.
         */
        private val generation = nextGeneration++

        override fun getItemId(position: Int): Long {
            // FragmentPagerAdapter tags cached fragments by this id. Putting the generation in the
            // upper 32 bits gives every reload new ids, so pages from the old adapter are not
            // reused. For example, generation 1 at position 2 gives 4294967298.
            return (generation shl 32) + position
        }

        override fun getCount(): Int {
            return subjects.size
        }

        override fun getItem(position: Int): Fragment {
            val subject = subjects[position]
            // A subject without stats gets an empty list instead of null.
            val subjectStats = subjectStats[subject.id] ?: mutableListOf()
            return ErrorbagStatsFragment.newInstance(subject, semesters, subjectStats)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            val subject = subjects[position]
            return subject.name
        }

        companion object {
            /**
             * Shared by all adapter instances, because it lives in the companion object.
             */
            private var nextGeneration = 0L
        }
    }

}
