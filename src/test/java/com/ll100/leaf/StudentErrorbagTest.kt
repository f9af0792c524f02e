/*
 * Exercises the student's error-bag tab end to end under Robolectric, against StubBackend's seed
 * data for student1. Tests grant a math or english membership on the backend, sign in, open the
 * tab and find their way by visible texts. click waits for a text, taps its nearest clickable
 * ancestor and settles; follow starts whatever the previous activity launched. openMathBag chains
 * these into the math bag of the current semester. From there the tests browse by unit, textbook
 * and category, delete records, redo questions and export a PDF, checking the screens as well as
 * the backend's requests and stored records.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.student_errorbag.CategoryListFragment
import com.ll100.leaf.ui.student_errorbag.ErrorbagCoursewareFragment
import com.ll100.leaf.ui.student_errorbag.ErrorbagStatsFragment
import com.ll100.leaf.ui.student_errorbag.ErrorbagUnitFragment
import com.ll100.leaf.ui.student_errorbag.RecordPageActivity
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.common.testable.SubmitQuizFragment
import com.ll100.leaf.ui.student_errorbag.StudentErrorbagActivity
import com.ll100.leaf.ui.student_errorbag.SubjectTabsFragment
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The student's error-bag tab: the overview by subject and semester, the bag by unit, textbook and category, records. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StudentErrorbagTest {
    /**
     * Assigned anew before each test and stopped after it; tests also change its state, such as
     * memberships and records.
     */
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /**
     * Only texts of views that are shown, as collected by visibleTexts.
     */
    private fun texts(root: View) = AppHarness.visibleTexts(root)

    private fun texts(activity: Activity) = texts(activity.window.decorView)

    /**
     * Searches depth first for a shown TextView whose text equals text exactly. A hidden subtree
     * is skipped whole, so texts on a page that is not shown, such as another tab, are not found.
     */
    private fun find(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root is TextView && root.text?.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Waits for [text] under [root], then taps it or its nearest clickable parent. */
    private fun click(root: View, text: String) {
        // The result of the wait is ignored; if the text never appears, the lookup below throws
        // with the texts the screen does show.
        AppHarness.idleUntil { find(root, text) != null }
        var v: View = find(root, text) ?: throw AssertionError("no '$text' in ${texts(root)}")
        // Climbs while the view has no click listener and its parent is a View; at the top of the
        // tree the parent is not a View, so the topmost view is tapped.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        AppHarness.settle()
    }

    private fun <T : Activity> follow(from: Activity): T {
        var intent: Intent? = null
        // Polls nextStarted until it yields an intent; if none comes, the error names the screen
        // and lists what it shows.
        AppHarness.idleUntil { AppHarness.nextStarted(from).also { intent = it } != null }
        return AppHarness.start<T>(intent ?: throw AssertionError("${from.javaClass.simpleName} started nothing; shows ${texts(from)}"))
            .get().also { AppHarness.settle() }
    }

    /** Signs student1 in (the test has granted the membership the tab needs) and opens the error-bag tab. */
    private fun errorbagTab(): Pair<FragmentActivity, SubjectTabsFragment> {
        // The cast requires the main screen to be a FragmentActivity, which the fragment lookups
        // need.
        val main = AppHarness.signIn("student1", "secret1") as FragmentActivity
        // Taps the item view inside the bottom navigation, as a user would, instead of setting the
        // selected id.
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.student_errorbag).performClick()
        // single() requires exactly one SubjectTabsFragment in the activity.
        val tab = main.supportFragmentManager.fragments.filterIsInstance<SubjectTabsFragment>().single()
        // The tab is ready once it holds two stats pages, one for each subject.
        AppHarness.idleUntil { tab.childFragmentManager.fragments.filterIsInstance<ErrorbagStatsFragment>().size == 2 }
        AppHarness.settle()
        return main to tab
    }

    private fun subjectPage(tab: SubjectTabsFragment, name: String) =
        tab.childFragmentManager.fragments.filterIsInstance<ErrorbagStatsFragment>().single { it.subject.name == name }.requireView()

    /** From the math page's card of the current semester to the error bag of that semester. */
    private fun openMathBag(): Pair<FragmentActivity, StudentErrorbagActivity> {
        // Grants user 1 the math membership before sign-in, so both the tab and the math bag open.
        backend.grantMembership(1, "math")
        val (main, tab) = errorbagTab()
        // Taps the current-semester card on the math page.
        click(subjectPage(tab, "数学"), "本学期")
        val bag = follow<StudentErrorbagActivity>(main)
        // Waits for the first section of the first unit before the bag is used.
        AppHarness.idleUntil { find(bag.window.decorView, "1.1 正数和负数") != null }
        AppHarness.settle()
        return main to bag
    }

    @Test
    fun overviewBySubjectAndSemester() {
        backend.grantMembership(1, "math")
        val (main, tab) = errorbagTab()
        AppHarness.savePng(AppHarness.capture(main), "student-errorbag-overview.png")
        // The subject tabs come in this order.
        assertEquals(listOf("数学", "英语"), (0 until tab.tableLayout.tabCount).map { tab.tableLayout.getTabAt(it)!!.text.toString() })
        // the seed files four of student1's math questions this semester and one in the last one; the first semester has none
        val math = texts(subjectPage(tab, "数学"))
        // containsAll ignores order, so the next line checks that the current semester's card
        // comes first.
        assertTrue(math.toString(), math.containsAll(listOf("本学期", "4 题", "单项选择", "概念辨析", "2025-2026学年 第二学期", "1 题")))
        assertTrue(math.indexOf("本学期") < math.indexOf("2025-2026学年 第二学期"))
        // A semester without records gets no card.
        assertFalse(math.contains("2025-2026学年 第一学期"))
        // English has no records, so its page shows only the current-semester card with its empty
        // message.
        assertEquals(listOf("本学期", "暂无错题"), texts(subjectPage(tab, "英语")))
        assertTrue(backend.requests.containsAll(listOf("GET /v3/commons/semesters", "GET /v3/students/errorbag_stats_by_semesters")))
    }

    @Test
    fun withoutAMembershipTheTabIsLeftOut() {
        val main = AppHarness.signIn("student1", "secret1") as FragmentActivity
        // filter and distinct reduce the menu's texts to unique labels that are not blank; without
        // a membership only three tabs are left.
        assertEquals(listOf("作业", "学习", "我的"), texts(main.findViewById<View>(R.id.main_tab)).filter { it.isNotBlank() }.distinct())
        assertTrue(main.supportFragmentManager.fragments.none { it is SubjectTabsFragment })
        // Not a single error-bag request is sent.
        assertFalse(backend.requests.any { it.contains("errorbag") })
    }

    @Test
    fun theBagByUnitTextbookAndCategory() {
        val (_, bag) = openMathBag()
        AppHarness.savePng(AppHarness.capture(bag), "student-errorbag-by-unit.png")
        val byUnit = texts(bag)
        assertTrue(byUnit.toString(), byUnit.containsAll(listOf("本学期", "同步", "综合", "题型", "数学 七年级上册 (人教版)",
            "第一单元 正数和负数", "3 题", "1.1 正数和负数", "2题", "1.2 有理数", "1题", "第二单元 有理数的加减法", "2.1 有理数的加法")))

        // The second tab lists the bag by textbook; its texts are read from that fragment alone,
        // so nothing from the unit page gets mixed in.
        bag.tabLayout.getTabAt(1)!!.select()
        AppHarness.idleUntil { find(bag.window.decorView, "专题二 提高训练") != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(bag), "student-errorbag-by-textbook.png")
        val byTextbook = texts(bag.supportFragmentManager.fragments.filterIsInstance<ErrorbagCoursewareFragment>().single().requireView())
        assertTrue(byTextbook.toString(), byTextbook.containsAll(listOf("第一章 有理数", "有理数的加法 单元测试", "专题训练", "2 题",
            "专题二 提高训练", "期末复习", "期末模拟卷(二)")))

        bag.tabLayout.getTabAt(2)!!.select()
        AppHarness.idleUntil { find(bag.window.decorView, "概念辨析") != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(bag), "student-errorbag-by-category.png")
        val byCategory = texts(bag.supportFragmentManager.fragments.filterIsInstance<CategoryListFragment>().single().requireView())
        // An exact list: the category page shows only these texts, in this order, each category
        // followed by its count.
        assertEquals(listOf("choice", "概念辨析", "1", "单项选择", "3"), byCategory)
    }

    @Test
    fun aSubjectWithoutItsMembershipOpensTheReminderInsteadOfTheRecords() {
        // a membership of another subject lets the tab show; math's own ticket is still missing
        backend.grantMembership(1, "english")
        val (main, tab) = errorbagTab()
        click(subjectPage(tab, "数学"), "本学期")
        val bag = follow<StudentErrorbagActivity>(main)
        // The missing math membership shows the warning view on the bag.
        assertEquals(View.VISIBLE, bag.vipWarningView.visibility)
        // Tapping a unit opens the reminder dialog instead of a records screen.
        click(bag.supportFragmentManager.fragments.filterIsInstance<ErrorbagUnitFragment>().single().requireView(), "1.1 正数和负数")
        val reminder = ShadowDialog.getLatestDialog()
        assertTrue(reminder.isShowing)
        assertTrue(texts(reminder.window!!.decorView).containsAll(listOf("无法使用", "该功能暂时无法使用")))
        assertEquals(null, AppHarness.nextStarted(bag))
        // No record list is fetched; the stat_by_ requests that fill the unit page are left out of
        // the check.
        assertFalse(backend.requests.any { it.startsWith("GET /v3/students/errorbag/records") && !it.contains("/stat_by_") })
    }

    @Test
    fun browseAndDeleteRecords() {
        val (_, bag) = openMathBag()
        click(bag.supportFragmentManager.fragments.filterIsInstance<ErrorbagUnitFragment>().single().requireView(), "1.1 正数和负数")
        val records = follow<RecordPageActivity>(bag)
        AppHarness.idleUntil { find(records.window.decorView, "向东走 5 米记作 +5 米, 那么向西走 3 米记作( )") != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(records), "student-errorbag-records.png")
        // Unit 1.1 holds two records, and the first one shown is number 1.
        assertEquals("2", records.countTextView.text.toString())
        assertEquals("1", records.currentNumTextView.text.toString())

        // the newest record first: 1501, answered C; removing it is confirmed, and cancelling keeps it
        val removeButton = records.findViewById<View>(R.id.record_detail_remove_button)
        removeButton.performClick()
        AppHarness.settle()
        val cancel = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确定要将错题移出错题袋", shadowOf(cancel).message.toString())
        // The negative button cancels the removal.
        cancel.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHarness.settle()
        // The backend still holds record 1501 for user 1.
        assertTrue(recordsOf(1).contains(1501L))

        removeButton.performClick()
        AppHarness.settle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the message the screen shows once the removal is done.
        AppHarness.idleUntil { find(records.window.decorView, "已移出错题袋") != null }
        assertFalse(recordsOf(1).contains(1501L))

        // back in the bag, a refresh counts one record less in the unit
        records.finish()
        val unitPage = bag.supportFragmentManager.fragments.filterIsInstance<ErrorbagUnitFragment>().single()
        // Calls onRefresh directly to fetch the unit counts again.
        unitPage.onRefresh()
        // The first unit's count drops from 3 to 2, and that of 1.1 from 2 to 1.
        AppHarness.idleUntil { texts(unitPage.requireView()).contains("2 题") }
        val after = texts(unitPage.requireView())
        assertTrue(after.toString(), after.containsAll(listOf("第一单元 正数和负数", "2 题", "1.1 正数和负数", "1题")))
    }

    /** Taps [id] in the popup menu the screen just showed. */
    private fun clickPopup(id: Int) {
        // The application shadow keeps the popup window that the app showed last.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(id).performClick()
        AppHarness.settle()
    }

    @Test
    fun redoTheSelectedQuestions() {
        val (_, bag) = openMathBag()
        // Opens the popup menu that holds the redo entry.
        click(bag.window.decorView, "强化")
        clickPopup(R.id.popup_window_repeat)
        val select = follow<SelectQuestionContainerActivity>(bag)
        AppHarness.idleUntil { find(select.window.decorView, "1.1 正数和负数") != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(select), "student-errorbag-select.png")

        // nothing chosen yet: the code asks for a choice and creates nothing
        click(select.window.decorView, "开始重做")
        assertEquals("尚未选择题目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // No redo quiz is requested while nothing is chosen.
        assertFalse(backend.requests.any { it.contains("redo_quizzes") })

        // Tapping the unit chooses it for the redo.
        click(select.window.decorView, "1.1 正数和负数")
        click(select.window.decorView, "开始重做")
        val exam = follow<ExamPageActivity>(select)
        // The redo quiz is created under the bag id that the request path carries.
        assertTrue(backend.requests.contains("POST /v3/students/errorbag/21/redo_quizzes"))
        AppHarness.idleUntil { exam.pageCount > 0 }
        // 1501 is answered right (-3 米), 1500 wrong (3); the submit page comes last
        for ((question, option) in listOf(1501L to "-3 米", 1500L to "3")) {
            // Moves the pager to the page whose entries include the question, since the order of
            // the pages is not assumed.
            exam.viewPager.currentItem = exam.presenter.pages.indexOfFirst { page -> page.entries.any { it.questionId == question } }
            AppHarness.settle()
            if (question == 1501L) AppHarness.savePng(AppHarness.capture(exam), "student-errorbag-redo.png")
            click(exam.window.decorView, option)
        }
        exam.viewPager.currentItem = exam.pageCount - 1
        AppHarness.settle()
        // single() requires exactly one submit fragment in the exam screen.
        val submit = exam.supportFragmentManager.fragments.filterIsInstance<SubmitQuizFragment>().single()
        submit.submitButton.performClick()
        val result = follow<ExamResultActivity>(exam)
        AppHarness.idleUntil { result.countTextView.text.isNotEmpty() }
        AppHarness.savePng(AppHarness.capture(result), "student-errorbag-redo-result.png")
        assertEquals("题目数: 2", result.countTextView.text.toString())
        assertEquals("错题重做", result.titleTextView.text.toString())
        // Runs of whitespace are collapsed, so line breaks in the view's text do not affect the
        // match.
        assertEquals("您做对了 1 题, 做错了1 题", result.detailTextView.text.toString().replace(Regex("\\s+"), " ").trim())

        // the question answered right leaves the bag; the one answered wrong stays
        result.removeButton.performClick()
        AppHarness.settle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.idleUntil { result.removeButton.text.toString() == "已移除" }
        // Filtered down to the two redone questions: only 1500, the wrong one, remains for user 1.
        assertEquals(listOf(1500L), recordsOf(1).filter { it == 1500L || it == 1501L })
    }

    @Test
    fun printAsPdfAndShare() {
        val (_, bag) = openMathBag()
        click(bag.supportFragmentManager.fragments.filterIsInstance<ErrorbagUnitFragment>().single().requireView(), "1.1 正数和负数")
        val records = follow<RecordPageActivity>(bag)
        AppHarness.idleUntil { find(records.window.decorView, "向东走 5 米记作 +5 米, 那么向西走 3 米记作( )") != null }

        // asked for and cancelled: nothing is exported
        click(records.window.decorView, "更多")
        clickPopup(R.id.popup_window_print)
        // The print dialog that the popup entry opened.
        val cancelled = ShadowDialog.getLatestDialog()
        AppHarness.savePng(AppHarness.capture(records), "student-errorbag-print.png")
        cancelled.findViewById<View>(R.id.revision_dialog_cancel_button).performClick()
        assertFalse(cancelled.isShowing)
        // Cancelling closes the dialog and requests no export.
        assertFalse(backend.requests.any { it.contains("exportations") })

        click(records.window.decorView, "更多")
        clickPopup(R.id.popup_window_print)
        // Completing the dialog asks the backend for an export.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.revision_dialog_complete_button).performClick()
        // the export is pending when asked for; the dialog looks it up again after a while and downloads the file
        var chooser: Intent? = null
        // The large limit leaves room for the export to be looked up again after a delay before a
        // chooser appears.
        assertTrue(AppHarness.idleUntil(60_000) { AppHarness.nextStarted(records).also { chooser = it } != null })
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser carries the SEND intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF reads without loss for
        // the text searches.
        val pdf = records.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }
        assertTrue(pdf.startsWith("%PDF-1.4"))
        assertTrue(pdf, pdf.contains("Error bag: 2 questions"))
        // PDF string literals escape parentheses with backslashes, so the expected text carries
        // the backslashes too.
        assertTrue(pdf, pdf.contains("Question 1501 \\(unit 1431\\): answered C, correct answer B"))
        assertTrue(pdf, pdf.contains("Question 1500 \\(unit 1431\\): answered A, correct answer B"))
        assertTrue(backend.requests.toString(), backend.requests.contains("POST /v3/students/exportations"))
    }

    /**
     * Question ids of the user's records as the backend holds them now, read straight from its
     * JSON state.
     */
    private fun recordsOf(userId: Long) = backend.state.getAsJsonArray("errorbag_records").map { it.asJsonObject }
        .filter { it.get("user_id").asLong == userId }.map { it.get("question_id").asLong }
}
