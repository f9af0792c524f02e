/*
 * Drives a student's study screen for one subject: it finds a schoolbook, loads that schoolbook's
 * textbook categories and banner spreads together, and renders them. onSafeCreate posts the first
 * onRefresh. onRefresh resolves the schoolbook and passes it to applySchoolbook, which zips the
 * two requests, stores the results in spreads and fieldRefs, then calls renderGroupedTextbooks. A
 * schoolbook chosen in the picker returns through onActivityResult into applySchoolbook. The
 * schoolbook field must be set before either request is built, because both read it with !!.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.damnhandy.uri.template.UriTemplate
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.MySchoolbookRequest
import com.ll100.leaf.client.StudentSchoolbookSpreads
import com.ll100.leaf.client.StudentTextbookListRequest
import com.ll100.leaf.model.Banner
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.ui.teacher_taught.TextbookGroupAdapter
import com.ll100.leaf.utils.UrlLauncher
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@ContentLayout(R.layout.fragment_study_container)
class StudentStudyActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
  val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.study_unit_swipe_layout)

  val groupingRecycleView: RecyclerView by bindView(R.id.student_study_group_recycle)

  val moreRecycleView: RecyclerView by bindView(R.id.study_unit_more_recycle)

  val bannerImage: ImageView by bindView(R.id.study_spread_banner)

  val schoolbookNameTextView: TextView by bindView(R.id.secondary_title)

  val dividerView: View by bindView(R.id.divider_view)

  val scrollView: NestedScrollView by bindView(R.id.scroll_view)

  val moreSection: LinearLayout by bindView(R.id.study_unit_more_layout)

  val lastSectionKey: TextView by bindView(R.id.last_section_title)

  val secondaryDivider: View by bindView(R.id.secondary_divider)

  /**
   * Stays null until the first load; after that requestSchoolbook reuses it, so a pull-to-refresh
   * reloads categories and banners but does not look up the schoolbook again.
   */
  private var schoolbook: Schoolbook? = null
  lateinit var subject: Subject2
  private var grade: Grade? = null
  private var fieldRefs: List<CoursewareCategory> = ArrayList()
  private var spreads: ArrayList<Banner> = ArrayList()

  /**
   * Kotlin's mutableMapOf keeps insertion order, so groups appear in the order their first
   * category arrives. For example, groupings A, B, null, A give keys A, B, 拓展: A and B go to the
   * grouped list and 拓展 to the more section. If every category is in A, the grouped list is hidden
   * and everything lands in the more section.
   */
  private fun renderGroupedTextbooks() {
    val groupedTextbookMapping: MutableMap<String, MutableList<CoursewareCategory>> = mutableMapOf()
    fieldRefs.forEach {
      // Categories without a studentGrouping fall into the default group, which then becomes a
      // candidate for the last section.
      val key = it.studentGrouping ?: defaultGroupingName
      if (groupedTextbookMapping[key] == null) {
        groupedTextbookMapping[key] = mutableListOf(it)
      } else {
        groupedTextbookMapping[key]?.add(it)
      }
    }

    // Extension 没有在列表中展示，放在最后一个 item 中展示
    val lastSectionName = groupedTextbookMapping.keys.lastOrNull() ?: defaultGroupingName
    lastSectionKey.text = lastSectionName

    // 前面的 allTextBooks 展示在页面中
    val allTextBooks = mutableMapOf<String, MutableList<CoursewareCategory>>()
    for (textBook in groupedTextbookMapping) {
      if (textBook.key != lastSectionName) {
        allTextBooks[textBook.key] = textBook.value
      }
    }

    if (allTextBooks.isEmpty()) {
      groupingRecycleView.visibility = View.GONE
      secondaryDivider.visibility = View.GONE
    } else {
      groupingRecycleView.visibility = View.VISIBLE
      secondaryDivider.visibility = View.VISIBLE
      renderGroupingList(allTextBooks)
    }

    // orEmpty covers the empty-map case, where lastSectionName is not a key.
    val moreTextbook = groupedTextbookMapping[lastSectionName].orEmpty()
    renderMoreTextbooks(moreTextbook)

    if (spreads.isEmpty()) {
      bannerImage.visibility = View.GONE
    } else {
      bannerImage.visibility = View.VISIBLE
      // Only the first spread is shown, even when several are returned.
      val banner = spreads.first()
      Glide.with(this).load(banner.posterUrl).into(bannerImage)

      RxView.clicks(bannerImage).subscribe {
        // On each click the banner url is treated as a URI template and filled with the current
        // schoolbook and subject ids. For instance, a template ending in {schoolbook} with
        // schoolbook id 7 expands to end in 7.
        val template = banner.url
        val values = hashMapOf<String, Any>(
          "schoolbook" to schoolbook!!.id,
          "subject" to subject.id
        )
        val url: String = UriTemplate.fromTemplate(template).set(values).expand()
        // The expanded string replaces banner.url before it is opened.
        banner.url = url
        UrlLauncher.openUrl(this, banner.url)
      }
    }
  }

  /**
   * A new layout manager and adapter are installed on every render, so a refresh fully replaces
   * the previous groups. Item clicks route to startTextbookActivity.
   */
  private fun renderGroupingList(groupedTextbookMapping: MutableMap<String, MutableList<CoursewareCategory>>) {
    this.groupingRecycleView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    val groupingAdapter =
      TextbookGroupAdapter(groupedTextbookMapping, this) {
        startTextbookActivity(it)
      }
    this.groupingRecycleView.adapter = groupingAdapter
  }

  private fun renderMoreTextbooks(moreTextBooks: List<CoursewareCategory>) {
    if (moreTextBooks.isEmpty()) {
      moreSection.visibility = View.GONE
    } else {
      moreSection.visibility = View.VISIBLE
    }

    // The adapter is replaced even when the list is empty, so items from a previous schoolbook do
    // not linger behind the hidden section.
    moreRecycleView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    val moreTextbookAdapter = MoreTextbookAdapter(this, moreTextBooks) {
      startTextbookActivity(it)
    }
    moreRecycleView.adapter = moreTextbookAdapter
    // Turning off nested scrolling makes this list move with the outer NestedScrollView instead of
    // scrolling on its own.
    moreRecycleView.isNestedScrollingEnabled = false
    moreTextbookAdapter.notifyDataSetChanged()
  }

  /**
   * lookupBy picks the screen. Any value other than "unit", "unit_text" or "grouping", null
   * included, opens the courseware screen. All four receive the same three extras.
   */
  private fun startTextbookActivity(textbook: CoursewareCategory) {
    val intentArguments = arrayOf(
      "schoolbook" to schoolbook,
      "textbook" to textbook,
      "subject" to subject
    )
    if (textbook.lookupBy == "unit") {
      startActivity<TextbookByUnitActivity>(*intentArguments)
    } else if (textbook.lookupBy == "unit_text") {
      startActivity<TextbookByUnitTextActivity>(*intentArguments)
    } else if (textbook.lookupBy == "grouping") {
      startActivity<TextbookByGroupingActivity>(*intentArguments)
    } else {
      startActivity<TextbookByCoursewareActivity>(*intentArguments)
    }
  }

  companion object {
    /**
     * Used both as the group for categories without a grouping and as the fallback last-section
     * title.
     */
    private val defaultGroupingName = "拓展"
  }

  private fun requestSchoolbook(): Observable<Schoolbook> {
    return if (schoolbook != null) {
      Observable.just(schoolbook!!)
    } else {
      requestSchoolbookForSubject(subject)
    }
  }

  /**
   * Requires schoolbook to be set already. applySchoolbook assigns it before building this
   * request.
   */
  private fun requestSpreadBanners(): Observable<ArrayList<Banner>> {
    val spreadsRequest = StudentSchoolbookSpreads()
    spreadsRequest.usePathSpreads()
    spreadsRequest.setSchoolbookId(schoolbook!!.id)
    spreadsRequest.setPosition("banner")
    return request(spreadsRequest)
  }

  private fun applySchoolbook(schoolbook: Schoolbook) {
    schoolbookNameTextView.text = schoolbook.fullname
    // The id is saved under both a "DEFAULT" key and the subject's cache key.
    session.selectedSchoolbookIds.put2("DEFAULT", schoolbook.id)
    session.selectedSchoolbookIds.put2(subject.toCacheKey(), schoolbook.id)
    // This must happen before the zip below, because requestTextbooks and requestSpreadBanners
    // read this.schoolbook at construction time.
    this.schoolbook = schoolbook

    // zip waits for both the textbook and banner requests before the state is replaced. Rendering
    // therefore never sees categories from one schoolbook mixed with banners from another. If
    // either request fails, showError is called and nothing is rendered.
    val disposable = doRefreshing(Observable.zip<ArrayList<CoursewareCategory>, ArrayList<Banner>, String>(
      requestTextbooks(),
      requestSpreadBanners(),
      BiFunction { textbooks: ArrayList<CoursewareCategory>, spreads: ArrayList<Banner> ->
        setSpreads(spreads)
        setTextbooks(textbooks)
        return@BiFunction "OK"
      }))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        renderGroupedTextbooks()
      }, {
        showError(it)
      })
    disposable.addToComposite(disposables)
  }

  /**
   * The result comes back through onActivityResult, which does not check the request code.
   */
  fun openSchoolbookPicker() {
    val intentArguments = arrayOf(
      "schoolbook" to schoolbook,
      "subjectId" to subject.id
    )
    startActivityForResult<SchoolbookV3Activity>(0, *intentArguments)
  }

  /**
   * Uses the grade passed in the intent if there was one; otherwise it uses the first entry of
   * Grade.options.
   */
  fun requestGrade(): Observable<Grade> {
    val grade = this.grade
    if (grade != null) {
      return Observable.just(grade)
    }
    return Observable.just(Grade.options.first())
  }

  /**
   * The grade is resolved first, and its id and the subject id parameterise the schoolbook
   * request.
   */
  fun requestSchoolbookForSubject(subject: Subject2): Observable<Schoolbook> {
    return requestGrade().flatMap {
      val schoolbookRequest = MySchoolbookRequest()
      schoolbookRequest.setPath()
      schoolbookRequest.setGrade(it.id)
      schoolbookRequest.setSubject(subject.id)
      request(schoolbookRequest)
    }
  }

  fun requestTextbooks(): Observable<ArrayList<CoursewareCategory>> {
    val textbooksRequest = StudentTextbookListRequest()
    textbooksRequest.setEndpoint()
    textbooksRequest.putSchoolbookId(schoolbook!!.id)
    return request(textbooksRequest)
  }

  fun setSpreads(list: ArrayList<Banner>) {
    this.spreads = list
  }

  fun setTextbooks(list: List<CoursewareCategory>) {
    this.fieldRefs = list
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // The "subject3" extra is required and cast unchecked, while the grade extra is optional
    // because of the safe cast.
    subject = intent.extras!!.getSerializable("subject3") as Subject2
    grade = intent.extras!!.getSerializable("grade") as? Grade

    schoolbookNameTextView.visibility = View.VISIBLE
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    setToolbarTitle(subject.name)

    // Posted to the layout's queue, so the spinner and first load start after onSafeCreate has
    // finished setting up the views.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
    swipeRefreshLayout.setOnRefreshListener(this)
    setMenuAction("切换教材") {
      openSchoolbookPicker()
    }

    // Pull-to-refresh is only allowed while the content is scrolled to the top. The divider
    // appears as soon as the content moves.
    scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
      if (scrollY > 0) {
        swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      } else {
        swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.INVISIBLE
      }
    }

  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (resultCode == RESULT_OK) {
      // On success the picker is expected to return a Schoolbook extra. The new schoolbook is
      // applied and its content reloaded.
      val schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
      applySchoolbook(schoolbook)
    }
  }

  override fun onDestroy() {
    // Disposes the subscriptions that applySchoolbook added to the composite.
    disposables.clear()
    super.onDestroy()
  }

  /**
   * Shows the spinner at once and hides it on the main thread after the stream completes or
   * errors, so every path clears it.
   */
  fun <T> doRefreshing(action: Observable<T>): Observable<T> {
    swipeRefreshLayout.isRefreshing = true
    return action.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action {
      swipeRefreshLayout.isRefreshing = false
    })
  }

  override fun onRefresh() {
    // applySchoolbook wraps its own request in doRefreshing, so the spinner turns back on for the
    // second stage after this one terminates.
    doRefreshing(requestSchoolbook())
      .subscribe({
        this.applySchoolbook(it)
      }, {
        showError(it)
      })
  }
}
