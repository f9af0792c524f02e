/*
 * Shows a class's courseware for one textbook, grouped by unit module, with one tab per module.
 * loadData first fetches the schoolbook's unit modules, then fetches unit texts, coursewares and
 * published homeworks in parallel, and stores all four in this activity's fields. On the main
 * thread, setupPages links coursewares to units through shared tags and homeworks to coursewares
 * by id, updates the header counts and rebuilds the pager adapter. Each page fragment gets its
 * module's slice of the data, and calls back into the adapter when a unit text is tapped. Loading
 * runs on every swipe refresh and once after creation.
 */
package com.ll100.leaf.ui.teacher_taught

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherHomeworkList
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.client.TeacherSchoolbookUnitTextsRequest
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_study_unit_text)
class TextbookByUnitTextActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {

    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)

    /**
     * loadData replaces these four lists as a whole, and setupPages only reads them, so each
     * refresh rebuilds the pages from fresh data.
     */
    var unitModules = ArrayList<Textbook>()
    var coursewares = ArrayList<Courseware>()
    var publishedHomeworks = ArrayList<CoursewareDetail>()
    var unitTexts = ArrayList<Chapter>()

    /**
     * Holds the selected tab so that setupPages can reselect it after it replaces the adapter on a
     * refresh.
     */
    var currentPage = 0

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // The first load is posted to run after the view is laid out, so the spinner shows as if
        // the user had pulled to refresh.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.setRefreshing(true)
                onRefresh()
            }
        })
    }

    fun setupPages() {
        // Homeworks for coursewares that were not loaded are dropped. groupBy leaves one key per
        // courseware, so the finished count is the number of distinct coursewares with homework:
        // three homeworks on coursewares 5, 5 and 9 give 2.
        val mergedHomeworks = publishedHomeworks.filter { homework -> coursewares.any { it.id == homework.coursewareId } }

        val publishedHomeworkMapping = mergedHomeworks.groupBy { it.coursewareId }
        textbookHeaderView.showFinishedCount(publishedHomeworkMapping.size)
        textbookHeaderView.showTotalCount(coursewares.size)

        // Maps unit id to coursewares across all modules. A courseware is added once for each tag
        // it shares with a unit, so a courseware tagged a and b, with both tags on unit 7, appears
        // twice in unit 7's list.
        val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
        val filterUnitModules = ArrayList<Textbook>()
        for (unitModule in unitModules) {
            // Only modules where at least one courseware matched one of their units get a tab.
            var isPutUnitModule = false
            // tag -> ids of the units in this module carrying that tag
            val unitTags = unitModule.units.flatMap { unit -> unit.tagList.map { tag -> Pair(tag, unit.id) } }.groupBy({ it.first }, { it.second })
            for (courseware in coursewares) {
                for (tag in courseware.tagList) {
                    // A courseware tag that no unit in this module carries is skipped.
                    val unitIds = unitTags[tag] ?: continue
                    for (unitId in unitIds) {
                        coursewaresMapping[unitId] = coursewaresMapping[unitId] ?: ArrayList()
                        coursewaresMapping[unitId]!!.add(courseware)
                        isPutUnitModule = true
                    }
                }
            }
            if (isPutUnitModule) {
                filterUnitModules.add(unitModule)
            }
        }

        // Records the page the user selects, so the next rebuild can return to it.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Tab titles come from the adapter's getPageTitle once the adapter is set.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.setAdapter(
            UnitTextPagerAdapter(
                supportFragmentManager,
                filterUnitModules,
                coursewaresMapping,
                unitTexts,
                publishedHomeworkMapping
            )
        )
        viewPager.getAdapter()?.notifyDataSetChanged()
        viewPager.setCurrentItem(currentPage)
    }

    override fun onRefresh() {
        loadData()
    }

    fun loadData() {
        // The unit modules must arrive first. zip then waits for all three requests to emit, and
        // its "OK" result only signals that the fields are filled.
        this.requestUnitModules().flatMap { unitModules ->
            this.unitModules = unitModules
            Observable.zip(
                requestUnitTexts(),
                requestCoursewares(),
                requestHomeworks(),
                Function3<ArrayList<Chapter>, ArrayList<Courseware>, ArrayList<CoursewareDetail>, String> { units, coursewares, homeworks ->
                    this.unitTexts = units
                    this.coursewares = coursewares
                    this.publishedHomeworks = homeworks
                    "OK"
                }
            )
        }.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(object : Action {
            override fun run() {
                swipeRefreshLayout.setRefreshing(false)
            }
        }).subscribe(Consumer<Any> {
            setupPages()
        }, Consumer<Throwable> {
            showError(it)
        })
    }

    /**
     * Works on the maps built by the last setupPages call. getItem slices them down to the module
     * at a given position.
     */
    inner class UnitTextPagerAdapter(
        fm: FragmentManager,
        private val unitModules: List<Textbook>,
        private val coursewaresMapping: Map<Long, ArrayList<Courseware>>,
        private val unitTexts: ArrayList<Chapter>,
        val homeworkMapping: Map<Long, List<CoursewareDetail>>
    ) :
        FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return unitModules.size
        }

        override fun getItem(i: Int): Fragment {
            val unitModule = unitModules[i]
            // Only data for units in this module is passed to the page.
            val selectUnitIds = unitModule.units.map { unit -> unit.id }
            val filterCoursewaresMapping = coursewaresMapping.filter {
                selectUnitIds.contains(it.key)
            }
            val filterUnitTexts =
                unitTexts.filter { unitText -> unitText.unitId?.let { selectUnitIds.contains(it) } ?: false }

            // homeworkMapping is keyed by courseware id. An entry is kept only if its courseware
            // is in one of this module's unit lists.
            val filterHomeworkMapping = homeworkMapping.filter { homeworkEntry ->
                filterCoursewaresMapping.any { coursewareList -> coursewareList.value.any { it.id == homeworkEntry.key } }
            }
            // The page data is handed to the fragment under four fixed keys, through the layer
            // fetched by the bucket's id.
            val layer = bucketStore.getLayer(bucket.bucketId)
            layer.put("unitModule", unitModule)
            layer.put("filterUnitTexts", filterUnitTexts)
            layer.put("coursewaresMapping", filterCoursewaresMapping)
            layer.put("homeworkMapping", filterHomeworkMapping)
            return UnitTextFragment.newInstance(layer) {
                showCoursewareChoice(it)
            }
        }

        fun showCoursewareChoice(unitText: Chapter) {
            // A unit text with a null unitId, or one whose unit has no coursewares, gives an empty
            // list.
            val coursewareList = coursewaresMapping[unitText.unitId] ?: ArrayList()
            val coursewareText = ArrayList<Pair<Courseware, String>>()
            // Only coursewares whose unitTextCode equals this unit text's code are offered.
            for (courseware in coursewareList.filter {
                it.unitTextCode == unitText.code
            }) {
                val homework = homeworkMapping[courseware.id]
                // A suffix marks coursewares that already have a published homework, and another
                // marks those with a "vip" badge.
                val homeworkText = if (homework == null) "" else " (已布置)"
                val premiumText = if (courseware.teacherBadges.contains("vip")) " [VIP]" else ""
                // partitionName is shown when present, and the name otherwise.
                val titleText = courseware.partitionName ?: courseware.name
                coursewareText.add(
                    Pair(
                        courseware,
                        "$titleText$premiumText$homeworkText"
                    )
                )
            }
            // With exactly one match the courseware opens directly. Any other count, including
            // zero, shows a picker dialog, which is empty for zero.
            if (coursewareText.size == 1) {
                val courseware = coursewareText.first().first
                val homeworks = homeworkMapping[courseware.id] ?: ArrayList()
                openCourseware(textbook, courseware, schoolbook, homeworks)
            } else {
                AlertDialog.Builder(this@TextbookByUnitTextActivity)
                    .setItems(coursewareText.map { it.second }.toTypedArray()) { dialog, which ->
                        val courseware = coursewareText[which].first
                        val homeworks = homeworkMapping[courseware.id] ?: ArrayList()
                        openCourseware(textbook, courseware, schoolbook, homeworks)
                    }
                    .show()
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return unitModules[position].name
        }
    }

    /**
     * Each helper builds a request keyed by the current schoolbook, textbook or class, and runs it
     * through the inherited request method.
     */
    fun requestUnitModules(): Observable<ArrayList<Textbook>> {
        val request = TeacherSchoolbookUnitModulesRequest()
        request.setEndpoint()
        request.putSchoolbook(schoolbook.id)
        return this.request(request)
    }

    fun requestUnitTexts(): Observable<ArrayList<Chapter>> {
        val request = TeacherSchoolbookUnitTextsRequest()
        request.setEndpoint()
        request.putSchoolbook(schoolbook.id)
        return this.request(request)
    }

    fun requestHomeworks(): Observable<ArrayList<CoursewareDetail>> {
        val request = TeacherHomeworkList()
        request.resolvePath()
        request.setClazzId(clazz.id)
        request.setTextbookId(textbook.id)
        // At most 400 homeworks are fetched, so any beyond that do not count toward the finished
        // total.
        request.setLimit(400)
        return this.request(request)
    }

    fun requestCoursewares(): Observable<ArrayList<Courseware>> {
        val request = TeacherCoursewares()
        request.usePathCoursewares()
        request.setTextbookId(textbook.id)
        // At most 400 coursewares are fetched, which caps both the total count and the tag
        // matching.
        request.setLimit(400)
        return this.request(request)
    }
}
