/*
 * Shows a textbook's coursewares grouped by unit module, with one pager tab per module. loadAll
 * fetches the unit modules first, then unit texts, coursewares and progress stats together, and
 * stores each result in the activity's fields. On success it calls setupPager on the main thread,
 * which matches courseware tags to unit tags to build a unit-to-courseware mapping and attaches a
 * new adapter. Each page reads that mapping and statsByCoursewareId, and tapping a unit text
 * either opens its only courseware or offers a choice. Pull-to-refresh reruns the whole load, and
 * the selected tab index carries over into each rebuild.
 */
package com.ll100.leaf.ui.student_taught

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
import com.ll100.leaf.client.StudentCoursewares
import com.ll100.leaf.client.StudentSchoolbookUnitModulesRequest
import com.ll100.leaf.client.StudentSchoolbookUnitTextsRequest
import com.ll100.leaf.client.TextbookStatByCoursewaresRequest
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Textbook
import kotterknife.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_study_unit_text)
class TextbookByUnitTextActivity: StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {
  val viewPager: ViewPager by bindView(R.id.text_viewpager)
  val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
  val dividerView: View by bindView(R.id.divider_view)
  /**
   * Set by the page listener in setupPager and applied again at the end of each setupPager call,
   * so a refresh returns to the same tab.
   */
  var currentPage = 0

  var unitModules = arrayListOf<Textbook>()
  var coursewares = arrayListOf<Courseware>()
  var statList = arrayListOf<CoursewareProgress>()
  /**
   * Rebuilt from statList in setupPager; courseware ids with no progress have no key, so any key
   * present means at least one progress entry.
   */
  var statsByCoursewareId: Map<Long, List<CoursewareProgress>> = hashMapOf()
  var unitTexts = arrayListOf<Chapter>()

  override fun onRefresh() {
    loadAll()
  }

  fun setupPager() {
    statsByCoursewareId = statList.groupBy { it.coursewareId }

    textbookHeaderView.showTotalCount(coursewares.size)

    // Only modules where at least one unit tag matched a courseware tag go in here, so modules
    // without coursewares get no tab.
    val unitModules2 = arrayListOf<Textbook>()

    // Maps each unit id to the coursewares sharing one of its tags
    val byUnitMapping: MutableMap<Long, ArrayList<Courseware>> = hashMapOf()
    for (unitModule in unitModules) {
      var found = false

      // Index from tag to the unit ids carrying it within this module, e.g. units 5 and 6 both
      // tagged "A" give "A" -> [5, 6].
      val groupingTextsByUnit: MutableMap<String, ArrayList<Long>> = mutableMapOf()
      for (unit in unitModule.units) {
        for (text in unit.tagList) {
          groupingTextsByUnit.getOrPut(text, { arrayListOf() }).add(unit.id)
        }
      }

      for (courseware in coursewares) {
        for (group in courseware.tagList) {
          if (!groupingTextsByUnit.containsKey(group)) {
            continue
          }

          // A courseware tagged "A" is then added to both unit 5 and unit 6; if two of its tags
          // both point to unit 5, it is added to that unit's list twice.
          for (unitId in groupingTextsByUnit[group]!!) {
            byUnitMapping.getOrPut(unitId, { arrayListOf() }).add(courseware)
            found = true
          }
        }
      }

      if (found) {
        unitModules2.add(unitModule)
      }
    }

    // Only records the selected position; the offset and scroll-state callbacks are unused.
    viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

      }

      override fun onPageSelected(position: Int) {
        currentPage = position
      }

      override fun onPageScrollStateChanged(state: Int) {

      }
    })


    // Linking before the adapter is set still fills the tabs, because TabLayout picks up the
    // adapter when the ViewPager gets it, with titles from getPageTitle.
    tabLayout.setupWithViewPager(viewPager)
    viewPager.adapter = UnitTextPagerAdapter(supportFragmentManager, unitModules2, byUnitMapping, unitTexts, textbook)
    viewPager.adapter?.notifyDataSetChanged()

    // ViewPager clamps an index past the new page count to the last page.
    viewPager.currentItem = currentPage
  }

  fun loadCoursewares(): Observable<ArrayList<Courseware>> {
    val r = StudentCoursewares()
    r.usePathCoursewares()
    r.setTextbookId(textbook.id)
    r.setLimit(400)
    return request(r)
  }

  /**
   * The unit texts request needs the module ids, so it waits for loadUnitModules; the other two
   * requests are zipped with it. Any failure reaches showError, and the refresh spinner stops in
   * both cases.
   */
  fun loadAll() {
    loadUnitModules().flatMap {
      unitModules = it
      Observable.zip(loadUnitTexts(), loadCoursewares(), loadStats()) { u, c, s ->
        unitTexts = u
        coursewares = c
        statList = s
        "OK"
      }
    }
      .observeOn(AndroidSchedulers.mainThread())
      .doOnTerminate { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ setupPager() }, { showError(it) })
  }

  fun loadStats(): Observable<ArrayList<CoursewareProgress>> {
    val r = TextbookStatByCoursewaresRequest()
    r.setPath()
    r.setTextbook(textbook.id)
    return request(r)
  }

  fun loadUnitModules(): Observable<ArrayList<Textbook>> {
    val r = StudentSchoolbookUnitModulesRequest()
    r.setEndpoint()
    r.putSchoolbook(schoolbook.id)
    return request(r)
  }

  fun loadUnitTexts(): Observable<ArrayList<Chapter>> {
    val r = StudentSchoolbookUnitTextsRequest()
    r.setEndpoint()
    // Reads the unitModules field, which loadAll assigns just before calling this.
    r.putUnitModuleIds(unitModules)
    r.putSchoolbook(schoolbook.id)
    return request(r)
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers the first load until the layout is attached, so the spinner is visible while
    // the data loads.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  inner class UnitTextPagerAdapter(fm: FragmentManager,
                                   private val unitModules: List<Textbook>,
                                   private val coursewaresMapping: Map<Long, ArrayList<Courseware>>,
                                   private val unitTexts: ArrayList<Chapter>,
                                   textbook: CoursewareCategory)
    : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
      val unitModule = unitModules[position]

      val unitIds = unitModule.units.map { it.id }

      // byUnitMapping covers every module, so it is narrowed to this module's unit ids.
      val subCoursewares = coursewaresMapping.filter { unitIds.contains(it.key) }

      // Uses the activity's full courseware list, so a unit text is kept if any courseware of the
      // textbook carries its code, even one mapped to another unit.
      val unitTextCodes = coursewares.map { it.unitTextCode }
      val subUnitTexts = unitTexts.filter { unitIds.contains(it.unitId) && unitTextCodes.contains(it.code) }

      return StudyUnitTextFragment.create(unitModule, subCoursewares, subUnitTexts, statsByCoursewareId, { unitText -> showCoursewareChoice(unitText) })
    }

    fun showCoursewareChoice(unitText: Chapter) {
      // A unit with no mapped coursewares gives an empty list, which takes the dialog branch with
      // no options.
      val mappedCoursewares = coursewaresMapping[unitText.unitId] ?: arrayListOf()
      val coursewaresToDisplay = mappedCoursewares.filter { it.unitTextCode == unitText.code }
      if (coursewaresToDisplay.size == 1) {
        openCourseware(coursewaresToDisplay.first())
      } else {
        val options = coursewaresToDisplay.map {
          var suffix = ""
          // groupBy never creates empty lists, so first() is only reached on a non-empty list, and
          // any entry marks the courseware as completed.
          if (statsByCoursewareId[it.id]?.first() != null) {
            suffix = "  (已完成)"
          }
          (it.partitionName ?: it.name) + suffix
        }.toTypedArray()

        AlertDialog.Builder(this@TextbookByUnitTextActivity).setItems(options) { _, position ->
          val courseware = coursewaresToDisplay[position]
          openCourseware(courseware)
        }.show()
      }
    }

    override fun getPageTitle(position: Int): CharSequence {
      return unitModules[position].name
    }

    override fun getCount(): Int {
      return unitModules.size
    }
  }
}
