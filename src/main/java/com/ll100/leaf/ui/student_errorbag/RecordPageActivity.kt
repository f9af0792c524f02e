/*
 * Shows error-bag answer records one page at a time in a ViewPager, and offers a popup for
 * building new quizzes from the same filters. onSafeCreate reads the filters from intent extras:
 * heading, subject, semester, and optional unit, courseware and category ids. It then builds a
 * Pager whose fetch function sends ErrorBagRecordsRequest, attaches PageAdapter and restores the
 * last viewed page from session.unitPagesMapping under pageCachedKey. Each page change writes the
 * position back to that mapping. Popup actions either send a quiz request and, on success, open
 * ExamPageActivity and finish, or open a PrintRequestDialog.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.base.Pager
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ErrorBagRecordsRequest
import com.ll100.leaf.client.ErrorbagRedoQuizzesRequest
import com.ll100.leaf.client.StrengthenErrorbagQuizzes
import com.ll100.leaf.model.AnswerRecord4
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.HeadingItem
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.PrintRequestDialog
import com.ll100.leaf.ui.common.testable.SubmitQuizFragment
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import lib.common.layout.ContentLayout
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_errorbag_detail)
class RecordPageActivity : AuthenticatedActivity() {

  /**
   * Assigned from the "heading" extra in onSafeCreate; later read with !! for the title and the
   * print dialog.
   */
  private var heading: HeadingItem? = null
  /**
   * Key into session.unitPagesMapping under which the current page index is stored and restored.
   */
  lateinit var pageCachedKey: String
  lateinit var subject: Subject2
  var semester: Exam? = null
    private set
  /**
   * This and the next two ids are set only from intent extras; when present, each is also copied
   * into its matching list below.
   */
  var unitId: Long? = null
    private set
  var coursewareId: Long? = null
    private set
  var categoryId: Long? = null
    private set
  /**
   * Built in onSafeCreate before the adapter is attached, because PageAdapter.getCount reads it.
   */
  lateinit var errorbagRecordPaginations: Pager<AnswerRecord4>
  /**
   * These three lists hold at most one id each, taken from the extras, and stay empty when the
   * extra is absent; every request here uses them as filters.
   */
  private val unitIds = ArrayList<Long>()
  private val coursewareIds = ArrayList<Long>()
  private val categoryIds = ArrayList<Long>()
  /**
   * These getters call findViewById on each access rather than caching the view.
   */
  val titleTextView: TextView
    get() = findViewById(R.id.error_detail_title)
  val countTextView: TextView
    get() = findViewById(R.id.error_detail_count)
  val currentNumTextView: TextView
    get() = findViewById(R.id.error_detail_current_num)
  val viewPager: ScrollControlViewPager
    get() = findViewById(R.id.error_detail_viewpager)

  /**
   * Sends a redo request built from the same filters as the record list; the returned value is
   * passed on as the "exam" extra.
   */
  private fun createTestPaper() {
    showProgress("正在创建新试卷...")
    val registerRequest = ErrorbagRedoQuizzesRequest().apply {
      setPath()
      setSubject(this@RecordPageActivity.subject.id)
      setHeading(this@RecordPageActivity.heading)
      setSemesterId(semester?.id)
      setUnitIds(this@RecordPageActivity.unitIds)
      setCoursewareIds(this@RecordPageActivity.coursewareIds)
      setCategoryIds(this@RecordPageActivity.categoryIds)
    }
    request(registerRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({
      // Entries whose value is null are skipped by the loop below, so a null subject code adds no
      // key to the bundle.
      val pairs = arrayOf(
          "exam" to it,
          "mode" to ViewMode.testing,
          "subjectCode" to subject.code,
          "previewFragmentClass" to SubmitQuizFragment::class.java)
      val bundle = Bundle()
      for (pair in pairs) {
        if (pair.second != null) {
          bundle.putAll(bundleOf(pair.first to pair.second!!))
        }
      }
      // Sent together with the bottom slide-in transition set just after startActivity.
      bundle.putBoolean("intentInBottomOutBottom", true)
      startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
      overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
      dismissCurrentDialog()
      // This page finishes once the exam opens, so backing out of the exam does not return here.
      finish()
    }, {
      showError(it)
    })
  }

  /**
   * Same flow as createTestPaper but sends StrengthenErrorbagQuizzes, passing the category ids as
   * question category ids; it also opens the result in testing mode.
   */
  private fun createPrintPaper() {
    showProgress("正在创建新试卷...")
    val registerRequest = StrengthenErrorbagQuizzes().apply {
      resolvePath()
      setSubject(this@RecordPageActivity.subject.id)
      setHeading(this@RecordPageActivity.heading)
      setSemesterId(semester?.id)
      setUnitIds(this@RecordPageActivity.unitIds)
      setCoursewareIds(this@RecordPageActivity.coursewareIds)
      setQuestionCategoryIds(this@RecordPageActivity.categoryIds)
    }
    request(registerRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({
      val pairs = arrayOf(
          "exam" to it,
          "mode" to ViewMode.testing,
          "subjectCode" to subject.code,
          "previewFragmentClass" to SubmitQuizFragment::class.java)
      val bundle = Bundle()
      for (pair in pairs) {
        if (pair.second != null) {
          bundle.putAll(bundleOf(pair.first to pair.second!!))
        }
      }
      bundle.putBoolean("intentInBottomOutBottom", true)
      startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
      overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
      dismissCurrentDialog()
      finish()
    }, {
      showError(it)
    })
  }

  /**
   * Dims the whole window while the popup is open; the dismiss listener restores alpha and clears
   * the dim flag however the popup closes.
   */
  private fun showMorePopup() {
    val popupWindow = PopupWindow(this)
    popupWindow.contentView = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
    popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
    popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
    popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
    popupWindow.isFocusable = true
    popupWindow.isTouchable = true
    popupWindow.isOutsideTouchable = true
    val lp = window.attributes
    lp.alpha = 0.9f
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.attributes = lp
    popupWindow.setOnDismissListener({
      val lp = window.attributes
      lp.alpha = 1f
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      window.attributes = lp
    })
    // Anchored under the menu button, shifted 20dp left and 20dp up.
    popupWindow.showAsDropDown(menuButton, dip(-20), dip(-20))
    val repeat = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)
    val strength = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)
    val print = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_print)
    val printSection = popupWindow.contentView.findViewById<RelativeLayout>(R.id.print_section)

    printSection.visibility = View.VISIBLE

    // These two actions leave the popup open while their request runs.
    repeat.setOnClickListener({ createTestPaper() })
    strength.setOnClickListener({ createPrintPaper() })
    print.setOnClickListener {
      popupWindow.dismiss()

      // Passes the single optional ids rather than the lists, plus the heading title, which
      // requires heading to be set.
      PrintRequestDialog(this, semester, unitId, coursewareId, categoryId, heading!!.title).show()
    }
  }

  /**
   * A missing cache entry falls back to page 0. Example: a cached value of 4 selects item 4 and
   * shows "5", because the label counts from one.
   */
  private fun restoreCurrentPage() {
    var cachedCurrentPage = session.unitPagesMapping.getValue(pageCachedKey)
    cachedCurrentPage = if (cachedCurrentPage == null) 0 else cachedCurrentPage

    viewPager.setCurrentItem(cachedCurrentPage)
    currentNumTextView.text = (cachedCurrentPage + 1).toString()
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
    // The "更多" menu action opens the popup with the quiz and print actions.
    setMenuAction("更多", {
      showMorePopup()
    })

    // 初始化参数
    heading = intent.getSerializableExtra("heading") as HeadingItem
    // heading and subject use hard casts, so a missing or wrong extra throws; semester and the ids
    // use safe casts and simply become null.
    pageCachedKey = intent.getStringExtra("pageCachedKey")
    subject = intent.getSerializableExtra("subject") as Subject2
    semester = intent.getSerializableExtra("semester") as? Exam
    unitId = intent.getSerializableExtra("unitId") as? Long
    if (unitId != null) {
      unitIds.add(unitId!!)
    }
    coursewareId = intent.getSerializableExtra("coursewareId") as? Long
    if (coursewareId != null) {
      coursewareIds.add(coursewareId!!)
    }
    categoryId = intent.getSerializableExtra("categoryId") as? Long
    if (categoryId != null) {
      categoryIds.add(categoryId!!)
    }

    // Defaults to 0 when absent; the same count is shown and given to the Pager.
    val errorCount = intent.getIntExtra("errorCount", 0)
    countTextView.text = errorCount.toString()
    titleTextView.text = heading!!.title

    errorbagRecordPaginations = Pager(50, errorCount)
    // The fetch function builds a records request with the three id filters and the given offset.
    errorbagRecordPaginations.createPagers(BiFunction { offset, limit ->
      val request = ErrorBagRecordsRequest().apply {
        setRecordsPath()
        filterByUnitIds(unitIds)
        filterByCoursewareIds(coursewareIds)
        filterByCategoryIds(categoryIds)
        setOffset(offset)
      }
      request(request)
    })

    // 创建以及初始化翻页机制
    viewPager.adapter = PageAdapter(this, supportFragmentManager)
    // Runs after the adapter is set so that setCurrentItem has pages to select, and before the
    // listener is added, so restoring does not rewrite the cache.
    restoreCurrentPage()
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        // Stores the position under pageCachedKey so that the next activity opened with the same
        // key resumes on this page.
        session.unitPagesMapping.put2(pageCachedKey, position)
        currentNumTextView.text = (position + 1).toString()
      }
    })
  }

  /**
   * Creates a fresh RecordPageFragment for each position requested, with the page count taken from
   * errorbagRecordPaginations.
   */
  inner class PageAdapter(context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private fun createFragment(position: Int): RecordPageFragment {
      return RecordPageFragment.newInstance(position)
    }

    override fun getCount(): Int {
      return errorbagRecordPaginations.getCount()
    }

    override fun getItem(position: Int): Fragment {
      return createFragment(position)
    }
  }
}
