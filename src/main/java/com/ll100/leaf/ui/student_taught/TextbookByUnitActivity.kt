/*
 * Shows a schoolbook's unit modules as tabs, each page listing the coursewares whose tags match
 * that module's units. A refresh first fetches the unit modules, then fetches progress records and
 * coursewares together and stores all three on the activity. setupPages then runs on the main
 * thread. It updates the header counts, links coursewares to unit ids by shared tags, keeps only
 * modules that matched at least one courseware, and installs a new UnitPagerAdapter while keeping
 * the selected tab.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.StudentCoursewares
import com.ll100.leaf.client.StudentSchoolbookUnitModulesRequest
import com.ll100.leaf.client.TextbookStatByCoursewaresRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Textbook
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView

@ContentLayout(R.layout.activity_study_unit)
class TextbookByUnitActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {

    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)

    var unitModules: ArrayList<Textbook> = arrayListOf()
    var coursewares: ArrayList<Courseware> = arrayListOf()

    /**
     * Last selected tab, restored after each refresh rebuilds the adapter.
     */
    var currentPage = 0
    /**
     * Incremented by each new UnitPagerAdapter and never reset, so every adapter in this activity
     * gets a distinct generation.
     */
    var pagerGeneration = 0L

    override fun onRefresh() {
        loadUnitModules()
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    fun setupPages() {
        // Local map from courseware id to progress that shadows the inherited list; its size is
        // the number of distinct courseware ids with a record.
        val stats = stats.associateBy { it.coursewareId }


        // The finished count is shown only when lookupBy is not unit_text, while the total is
        // always the full courseware count.
        if (textbook.lookupBy != "unit_text") {
            textbookHeaderView.showFinishedCount(stats.size)
        }
        textbookHeaderView.showTotalCount(coursewares.size);

        val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
        val validUnitModules = ArrayList<Textbook>()
        unitModules.forEach { unitModule ->
            var returnCoursewares = false

            // tag -> ids of the units carrying that tag
            val units = unitModule.units
            val effectiveUnitIds = LinkedHashMap<String, ArrayList<Long>>()
            units.forEach { unit ->
                unit.tagList.forEach { tag ->
                    effectiveUnitIds.getOrPut(tag) { arrayListOf() }.add(unit.id)
                }
            }

            // attach each courseware to every unit sharing one of its tags
            coursewares.forEach { courseware ->
                courseware.tagList.forEach { tag ->
                    val unitIds = effectiveUnitIds[tag] ?: return@forEach
                    // Example: unit 7 has tags a and b, unit 8 has tag b, and courseware C has tag
                    // b. The tag map is {a:[7], b:[7, 8]}, so C is added to the lists of units 7
                    // and 8 and this module is kept. A tag no unit carries is skipped by
                    // return@forEach, which leaves only the tag loop.
                    unitIds.forEach { unitId ->
                        coursewaresMapping.getOrPut(unitId) { arrayListOf() }.add(courseware)
                        returnCoursewares = true
                    }
                }
            }

            // Modules whose units match no courseware get no tab.
            if (returnCoursewares) {
                validUnitModules.add(unitModule)
            }
        }

        // Records the selected page so the restore at the end of this method returns to it.
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            override fun onPageSelected(position: Int) {
                currentPage = position
            }

        })
        tabLayout.setupWithViewPager(viewPager);
        viewPager.adapter = UnitPagerAdapter(supportFragmentManager, validUnitModules, stats, coursewaresMapping, textbook)
        viewPager.adapter?.notifyDataSetChanged()
        // ViewPager clamps this to the last page if the new adapter has fewer modules.
        viewPager.currentItem = currentPage
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        val req = StudentCoursewares()
        req.usePathCoursewares()
        req.setTextbookSchoolbookId(schoolbook.id)
        req.setTextbookId(textbook.id)
        req.setLimit(400)

        return this.request(req)
    }

    fun fetchAnswerSheets(): Observable<ArrayList<CoursewareProgress>> {
        val req = TextbookStatByCoursewaresRequest()
        req.setPath()
        req.setTextbook(textbook.id)

        return this.request<ArrayList<CoursewareProgress>>(req)
    }

    fun fetchUnitModules(): Observable<ArrayList<Textbook>> {
        val req = StudentSchoolbookUnitModulesRequest()
        req.setEndpoint()
        req.putSchoolbook(schoolbook.id)
        return this.request(req)
    }

    fun loadUnitModules() {
       // Unit modules arrive first, and the other two requests start only afterwards, inside
       // flatMap, zipped together. Any failure skips setupPages and goes to showError, and the
       // spinner stops either way.
       fetchUnitModules().flatMap {
            unitModules = it
           Observable.zip(fetchAnswerSheets(), fetchCoursewares(), BiFunction<ArrayList<CoursewareProgress>, ArrayList<Courseware>, String> { stats, coursewares ->
               this.stats = stats
               this.coursewares = coursewares
               return@BiFunction "OK"
           })
        }.observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
        }.subscribe({
            setupPages()
        }, {
            showError(it)
        })
    }

    inner class UnitPagerAdapter(fm: FragmentManager, private val unitModules: List<Textbook>, private val statMapping: Map<Long, CoursewareProgress>, private val coursewaresMapping: Map<Long, ArrayList<Courseware>>,
                                 textbook: CoursewareCategory
                                 ) : FragmentPagerAdapter(fm) {
        /**
         * Taken once per adapter instance, at construction.
         */
        private val generation = ++pagerGeneration

        fun onCoursewareClick(courseware: Courseware) {
            openCourseware(courseware)
        }

        override fun getItemId(position: Int): Long {
            // Puts the generation in the high 32 bits. Example: generation 2, position 3 gives
            // 2·2^32 + 3 = 8589934595, while generation 3, position 3 gives 12884901891, so item
            // ids never repeat between adapters.
            return (generation shl 32) + position
        }

        override fun getCount(): Int {
            return unitModules.size
        }

        override fun getItem(position: Int): Fragment {
            var units = unitModules[position].units
            var unitIds = units.map { it.id }
            // Keeps only the courseware lists belonging to this module's unit ids.
            val mapping = coursewaresMapping.filter { unitIds.contains(it.key) }
            // A FragmentPagerAdapter caches fragments by item id, which differs for each adapter,
            // so a refresh creates pages with the new mapping.
            return StudyTestUnitFragment.create(unitModules[position], statMapping, coursewaresMapping = mapping) {
                onCoursewareClick(it)
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return unitModules[position].name
        }
    }
}
