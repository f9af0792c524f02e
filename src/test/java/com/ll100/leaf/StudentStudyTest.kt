/*
 * Drives the student's self-study screens end to end under Robolectric, against a stub backend
 * that is started fresh before each test and stopped after it. Each test signs in, opens the study
 * tab and walks from screen to screen. A click finds a shown view by its exact text, the harness
 * waits for the intent the current activity starts, and that intent is launched as the next
 * activity. No real activity stack delivers results, so results set by pickers and testing screens
 * are handed back by hand. Assertions check shown texts, the backend's request log and its JSON
 * state, and many steps save PNG screenshots.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ll100.bang_math.R
import com.ll100.leaf.AppHarness.panel
import com.ll100.leaf.AppHarness.record
import com.ll100.leaf.AppHarness.speakingDevice
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.IdleSpeakableView
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableScoreView
import com.ll100.leaf.ui.student_taught.RepeatTextTestingActivity
import com.ll100.leaf.ui.student_taught.SpeakableStudyActivity2
import com.ll100.leaf.ui.student_taught.SpeechTextActivity
import com.ll100.leaf.ui.student_taught.SpeechTextTestingActivity
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePaperActivity
import com.ll100.leaf.ui.student_taught.AnswerSheetListActivity
import com.ll100.leaf.ui.student_taught.ListenTextActivity
import com.ll100.leaf.ui.student_taught.TestPaperActivity
import com.ll100.leaf.ui.student_taught.ReferenceActivity
import com.ll100.leaf.ui.student_taught.RepeatTextActivity
import com.ll100.leaf.ui.student_taught.SelectGradeActivity
import com.ll100.leaf.ui.student_taught.SpeakableRecordListHistoryActivity
import com.ll100.leaf.ui.student_taught.StudentStudyActivity
import com.ll100.leaf.ui.student_taught.StudentStudyFragment
import com.ll100.leaf.ui.student_taught.TextbookByCoursewareActivity
import com.ll100.leaf.ui.student_taught.TextbookByGroupingActivity
import com.ll100.leaf.ui.student_taught.TextbookByUnitActivity
import com.ll100.leaf.ui.student_taught.TextbookByUnitTextActivity
import com.ll100.leaf.ui.student_taught.TextbookContainerDialog
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The student's self-study tab: subjects by grade, the textbook, its edition and browsing its coursewares. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StudentStudyTest {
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
     * Used both for checks and as the message of failed assertions, so a failure lists what the
     * screen showed.
     */
    private fun texts(activity: Activity) = AppHarness.visibleTexts(activity.window.decorView)

    /** Clicks the shown view whose text is [text], or its nearest clickable parent. */
    private fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    /**
     * Waits until a shown view carries exactly [text], then climbs its parents to the first one
     * with a click listener, because the text usually sits in a plain TextView inside a clickable
     * row. If no ancestor has a listener the climb ends at the root, and the root is clicked. The
     * settle afterwards lets the click's posted work run before the caller checks anything.
     */
    private fun click(root: View, text: String) {
        AppHarness.idleUntil { find(root, text) != null }
        // idleUntil returns whether its condition came true and does not throw, so a timed-out
        // wait ends here with the visible texts in the message.
        var v: View = find(root, text) ?: throw AssertionError("no '$text' in ${AppHarness.visibleTexts(root)}")
        // For example, a row layout holding the TextView "数学" gets the click when only the row has
        // a listener.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        AppHarness.settle()
    }

    /**
     * Depth-first and in child order, returning the first match. A subtree that isn't shown is
     * skipped whole, because isShown is false under a hidden ancestor. The match is exact string
     * equality, so "数学" never matches "数学 八年级上册 (人教版)".
     */
    private fun find(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root is TextView && root.text?.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The intent [from] starts next, waiting for the requests before it. */
    private fun started(from: Activity): Intent {
        // The intent is kept from inside the predicate, so the value returned by the successful
        // poll is used and nextStarted is not asked again.
        var intent: Intent? = null
        AppHarness.idleUntil { AppHarness.nextStarted(from).also { intent = it } != null }
        return intent ?: throw AssertionError("${from.javaClass.simpleName} started nothing; shows ${texts(from)}")
    }

    /** The page of a test paper's pager that is shown. */
    private fun page(paper: TestablePaperActivity): View =
        paper.supportFragmentManager.fragments.single { it.isMenuVisible && it.view != null }.requireView()

    /**
     * [T] is only the type the caller expects. A wrong T fails when the result is used, not when
     * the intent is checked.
     */
    private fun <T : Activity> follow(from: Activity): T {
        val intent = started(from)
        return AppHarness.start<T>(intent).get().also { AppHarness.settle() }
    }

    /**
     * Signs in and takes the one StudentStudyFragment of the main screen, and single throws if
     * there is none or more than one. Elvis binds tighter than the comparison, so a missing
     * adapter counts as zero items and the wait goes on until at least one subject is listed.
     */
    private fun studyTab(): Pair<FragmentActivity, StudentStudyFragment> {
        val main = AppHarness.signIn("student1", "secret1") as FragmentActivity
        val study = main.supportFragmentManager.fragments.filterIsInstance<StudentStudyFragment>().single()
        AppHarness.idleUntil { study.subjectRecycleView.adapter?.itemCount ?: 0 > 0 }
        AppHarness.settle()
        return main to study
    }

    private fun openSubject(main: FragmentActivity, name: String): StudentStudyActivity {
        // the tab pages beside the study tab stay attached: look in the study page only
        click(main.supportFragmentManager.fragments.filterIsInstance<StudentStudyFragment>().single().requireView(), name)
        // Waits for the subject screen's list adapter, because its content comes from a request
        // made after the screen is created.
        val activity = follow<StudentStudyActivity>(main)
        AppHarness.idleUntil { activity.moreRecycleView.adapter != null }
        AppHarness.settle()
        return activity
    }

    /**
     * The seeded student starts in 七年级. Picking 八年级 must finish the picker and, once its result is
     * handed back, relabel the menu and reload the subjects for the new grade.
     */
    @Test
    fun pickGradeThenOpenMyTextbook() {
        val (main, study) = studyTab()
        assertEquals("七年级", study.menuTextView.text.toString())
        assertTrue(AppHarness.visibleTexts(study.requireView()).containsAll(listOf("自学", "数学", "英语")))

        study.menuTextView.performClick()
        // Taken without waiting, unlike started, so this relies on the click starting the picker
        // before anything else runs.
        val pick = AppHarness.nextStarted(main)!!
        val picker = AppHarness.start<SelectGradeActivity>(pick).get()
        AppHarness.idleUntil { picker.recyclerView.adapter?.itemCount == 3 }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(picker), "student-select-grade.png")
        click(picker, "八年级")
        assertTrue(picker.isFinishing)
        // Robolectric does not route the picker's result to the main screen by itself, so its code
        // and intent are passed on here.
        shadowOf(main).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        AppHarness.idleUntil { study.menuTextView.text.toString() == "八年级" }
        AppHarness.settle()
        // The subjects are reloaded for the new grade, whose request names it by code. The
        // schoolbook request below names the same grade by a numeric id.
        assertTrue(backend.requests.contains("GET /v3/students/grades/grade8/subjects"))

        // the picked grade's schoolbook opens, asked for by the grade's id
        val book = openSubject(main, "数学")
        AppHarness.savePng(AppHarness.capture(book), "student-study-textbooks.png")
        val shown = texts(book)
        assertTrue(shown.toString(), shown.containsAll(listOf("数学", "数学 八年级上册 (人教版)", "第十一章 三角形")))
        assertTrue(backend.requests.contains("GET /v3/students/grades/3102/subjects/21/my_schoolbook"))
    }

    /**
     * Membership in math is granted first, because the listening courseware opened at the end is
     * refused to students without it.
     */
    @Test
    fun changeTheEditionOfTheTextbook() {
        backend.grantMembership(1, "math")
        val (main, _) = studyTab()
        val book = openSubject(main, "数学")
        click(book, "切换教材")
        // The picker is started by hand, not through follow, because its result has to be handed
        // back to [book] later with this same intent.
        val pick = started(book)
        val picker = AppHarness.start<SchoolbookV3Activity>(pick).get()
        // Waits for an edition label, because the picker's lists come from requests that finish
        // after start.
        AppHarness.idleUntil { find(picker.window.decorView, "北师大版") != null }
        AppHarness.savePng(AppHarness.capture(picker), "schoolbook-others.png")
        // the current book is not schooling-edition, so the "其他" page opens: books grouped by edition
        assertTrue(texts(picker).toString(), texts(picker).containsAll(listOf("人教版", "北师大版", "数学 七年级上册 (北师大版)")))
        // the search page lists the schooling edition for the grade and term
        click(picker, "搜索")
        AppHarness.idleUntil { find(picker.window.decorView, "数学 七年级上册 (沪教版)") != null }
        click(picker, "其他")
        click(picker, "数学 七年级上册 (北师大版)")
        // Choosing a different book finishes the picker with RESULT_OK. The book screen then
        // reloads, and the old book's first chapter disappears.
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(book).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        AppHarness.idleUntil { find(book.window.decorView, "第一章 丰富的图形世界") != null }
        assertTrue(texts(book).contains("数学 七年级上册 (北师大版)"))
        assertFalse(texts(book).contains("第一章 有理数"))

        // choosing the book already shown changes nothing
        click(book, "切换教材")
        // The picker is opened a second time. Picking the book already shown gives
        // RESULT_CANCELED, so no result is handed back and the book screen stays as it is.
        val again = started(book)
        val picker2 = AppHarness.start<SchoolbookV3Activity>(again).get()
        AppHarness.settle()
        click(picker2, "数学 七年级上册 (北师大版)")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker2).resultCode)

        // the schooling edition, picked on the search page, lists its own textbooks
        click(book, "切换教材")
        val third = started(book)
        val picker3 = AppHarness.start<SchoolbookV3Activity>(third).get()
        click(picker3, "搜索")
        click(picker3, "数学 七年级上册 (沪教版)")
        // The third picker's result is handed back without checking it finished. The assertion
        // wraps idleUntil so that a timeout fails the test.
        shadowOf(book).receiveResult(third, Activity.RESULT_OK, shadowOf(picker3).resultIntent)
        assertTrue(texts(book).toString(), AppHarness.idleUntil { find(book.window.decorView, "第九章 整式") != null })
        assertTrue(texts(book).contains("数学 七年级上册 (沪教版)"))
        // its textbook lists its unit's courseware, which opens
        click(book, "第九章 整式")
        val byUnit = follow<TextbookByUnitActivity>(book)
        click(byUnit, "整式 听写")
        val listen = follow<ListenTextActivity>(byUnit)
        // Opening the listening courseware requests its content by the listen text's id, and the
        // screen stays open, which shows the membership was accepted.
        assertTrue(AppHarness.idleUntil { backend.requests.contains("GET /v3/students/listen_texts/lt3525") })
        assertFalse(listen.isFinishing)
    }

    /**
     * Each entry of the math book opens a different activity type, chosen by how that entry groups
     * its coursewares: by unit, as a flat courseware list, by grouping, or by unit text.
     */
    @Test
    fun browseByUnitGroupingCoursewareAndUnitText() {
        val (main, _) = studyTab()
        val book = openSubject(main, "数学")

        click(book, "第一章 有理数")
        val byUnit = follow<TextbookByUnitActivity>(book)
        AppHarness.idleUntil { byUnit.viewPager.adapter != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(byUnit), "textbook-by-unit.png")
        val unitTexts = texts(byUnit)
        // The counters sum over the units' coursewares, and the seed's one completed courseware
        // gives "已完成数: 1".
        assertTrue(unitTexts.toString(), unitTexts.containsAll(listOf("第一单元 正数和负数", "第二单元 有理数的加减法",
            "1.1 正数和负数", "正数和负数 课时练习", "有理数 听写", "总课件数: 4", "已完成数: 1")))

        // The book screen is still created and drivable after the screen above it opened, so each
        // entry is clicked on [book] again.
        click(book, "期末复习")
        val byCourseware = follow<TextbookByCoursewareActivity>(book)
        AppHarness.idleUntil { byCourseware.recyclerView.adapter != null }
        AppHarness.settle()
        // the seed holds one submitted answer sheet of student1, for 期末模拟卷(一)
        assertTrue(texts(byCourseware).toString(), texts(byCourseware).containsAll(listOf("期末模拟卷(一)", "期末模拟卷(二)", "总课件数: 2", "已完成数: 1")))

        click(book, "专题训练")
        val byGrouping = follow<TextbookByGroupingActivity>(book)
        AppHarness.idleUntil { byGrouping.viewPager.adapter != null }
        AppHarness.settle()
        assertTrue(texts(byGrouping).toString(), texts(byGrouping).containsAll(listOf("基础", "提高", "专题一 基础训练")))

        // 章节导读 lists its unit texts by unit
        click(book, "章节导读")
        val guide = follow<TextbookByUnitTextActivity>(book)
        AppHarness.idleUntil { guide.viewPager.adapter != null }
        AppHarness.settle()
        assertTrue(texts(guide).toString(), texts(guide).containsAll(listOf("第一单元 正数和负数", "正数和负数 导读", "有理数 导读")))

        // The main screen's study tab is reused to open a second subject, without signing in
        // again.
        val english = openSubject(main, "英语")
        click(english, "课文跟读与朗读")
        val byUnitText = follow<TextbookByUnitTextActivity>(english)
        AppHarness.idleUntil { byUnitText.viewPager.adapter != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(byUnitText), "textbook-by-unit-text.png")
        assertTrue(texts(byUnitText).toString(), texts(byUnitText).containsAll(listOf("Unit 1 My name's Gina.", "Section A", "1a 对话", "2b 短文")))
        assertNotNull(byUnitText.viewPager.adapter)
    }

    /** The app's link textbook/open?series=…&schoolbook=…&subject=… as a browser or a push message opens it. */
    private fun openTextbookLink(series: String): TextbookContainerDialog {
        // Builds the VIEW intent as a link would and resolves the activity the manifest declares
        // for it. The class name is then set explicitly, because the harness starts an intent by
        // its component. The series is URI-encoded, because chapter names hold spaces and
        // non-ASCII text.
        val app = RuntimeEnvironment.getApplication()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://textbook/open?series=${Uri.encode(series)}&schoolbook=51&subject=21"))
        view.setClassName(app, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val launcher = AppHarness.start<Activity>(view).get()
        AppHarness.settle()
        // Drains everything the link's activity started, ending at the first null, and requires
        // exactly one of those intents to target TextbookContainerDialog. Other started intents
        // are ignored.
        val link = generateSequence { AppHarness.nextStarted(launcher) }.toList()
            .single { it.component?.className == TextbookContainerDialog::class.java.name }
        return AppHarness.start<TextbookContainerDialog>(link).get().also { AppHarness.settle() }
    }

    /**
     * A valid link opens the unit textbook and finishes the dialog. A series the schoolbook lacks
     * leaves an alert showing and starts nothing.
     */
    @Test
    fun theTextbookLinkOpensTheTextbook() {
        AppHarness.signIn("student1", "secret1")
        val dialog = openTextbookLink("第一章 有理数")
        val byUnit = follow<TextbookByUnitActivity>(dialog)
        assertTrue(dialog.isFinishing)
        AppHarness.idleUntil { byUnit.viewPager.adapter != null }
        AppHarness.settle()
        assertTrue(texts(byUnit).toString(), texts(byUnit).containsAll(listOf("第一单元 正数和负数", "正数和负数 课时练习", "已完成数: 1")))
        assertEquals("数学", byUnit.subject.name)

        // a series the schoolbook doesn't hold
        val missing = openTextbookLink("第九章 不存在")
        // A lambda, so each call reads the newest alert, which may appear only after the dialog's
        // request completes.
        val alert = { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() }
        AppHarness.idleUntil { alert()?.let { shadowOf(it).message?.toString() } == "找不到对应教材" }
        assertEquals("找不到对应教材", shadowOf(alert()).message.toString())
        assertTrue(alert().isShowing)
        assertEquals(null, AppHarness.nextStarted(missing))
    }

    /**
     * Grants no membership, so tests that need one grant it before calling this.
     */
    private fun openUnitTextbook(): TextbookByUnitActivity {
        val (main, _) = studyTab()
        val book = openSubject(main, "数学")
        click(book, "第一章 有理数")
        val byUnit = follow<TextbookByUnitActivity>(book)
        AppHarness.idleUntil { byUnit.viewPager.adapter != null }
        AppHarness.settle()
        return byUnit
    }

    /**
     * Delegates to the harness for the web page hosted in the activity's window. The result is
     * read as a JSON object, and [answer] defaults to an empty JSON object.
     */
    private fun pageAnswers(activity: Activity, handler: String, answer: String = "{}") = AppHarness.pageAnswers(activity.window.decorView, handler, answer)

    private fun pageLoaded(activity: Activity) = AppHarness.pageLoaded(activity.window.decorView)

    /**
     * Without membership both items show the reminder dialog in place of a new screen, and neither
     * content request reaches the backend.
     */
    @Test
    fun anUnpaidStudentGetsTheReminderInsteadOfListeningOrReference() {
        val byUnit = openUnitTextbook()
        for (name in listOf("有理数 听写", "有理数 知识讲解")) {
            click(byUnit, name)
            val reminder = ShadowDialog.getLatestDialog()
            assertTrue(reminder.isShowing)
            assertTrue(AppHarness.visibleTexts(reminder.window!!.decorView).containsAll(listOf("无法使用", "该功能暂时无法使用")))
            assertEquals(null, AppHarness.nextStarted(byUnit))
            // Dismissed so the second item is clicked on the list with no dialog open.
            reminder.dismiss()
        }
        assertFalse(backend.requests.any { it.startsWith("GET /v3/students/listen_texts") || it.startsWith("GET /v3/students/references") })
    }

    @Test
    fun aMemberListensToTheText() {
        backend.grantMembership(1, "math")
        val byUnit = openUnitTextbook()
        click(byUnit, "有理数 听写")
        val listen = follow<ListenTextActivity>(byUnit)
        // Waits for the content request by the listen text's id before the page is checked,
        // because the page is filled from that response.
        AppHarness.idleUntil { backend.requests.contains("GET /v3/students/listen_texts/lt1441") }
        pageLoaded(listen)
        // The page's init call returns the HTML the page was filled with, so the text is checked
        // as the page received it.
        val shown = pageAnswers(listen, "unit_text_page.init")
        AppHarness.savePng(AppHarness.capture(listen), "study-listen-text.png")
        assertEquals("<p>有理数: 整数和分数统称为有理数。</p>", shown.getString("content_html"))
        assertTrue(texts(listen).toString(), texts(listen).contains("课本听力"))
        assertFalse(listen.isFinishing)
    }

    @Test
    fun aMemberReadsTheReference() {
        backend.grantMembership(1, "math")
        val byUnit = openUnitTextbook()
        click(byUnit, "有理数 知识讲解")
        val reference = follow<ReferenceActivity>(byUnit)
        AppHarness.idleUntil { backend.requests.contains("GET /v3/students/references/rf1442") }
        pageLoaded(reference)
        // The reference page's init call is checked as a whole string, because only one phrase of
        // the reference text is asserted.
        val shown = pageAnswers(reference, "reference_page.init")
        AppHarness.savePng(AppHarness.capture(reference), "study-reference.png")
        assertTrue(shown.toString(), shown.toString().contains("规定了原点、正方向和单位长度的直线"))
        assertFalse(reference.isFinishing)
    }

    /**
     * Grants math membership, opens [textbook] from the math book and then [paper] from the list
     * it shows. The list is typed as a plain Activity, because "期末复习" and "第一章 有理数" open different
     * activity types. It returns once the paper screen shows one of its three states: never
     * started, finished, or a draft to resume.
     */
    private fun openTestPaper(textbook: String, paper: String): TestPaperActivity {
        backend.grantMembership(1, "math")
        val (main, _) = studyTab()
        val book = openSubject(main, "数学")
        click(book, textbook)
        val list = follow<Activity>(book)
        AppHarness.idleUntil { find(list.window.decorView, paper) != null }
        click(list, paper)
        val activity = follow<TestPaperActivity>(list)
        AppHarness.idleUntil { listOf("开始答题", "您已完成该作业", "继续完成").any { find(activity.window.decorView, it) != null } }
        AppHarness.settle()
        return activity
    }

    /**
     * Works like click, but inside the newest dialog and without waiting, so the dialog must
     * already be open.
     */
    private fun dialogButton(text: String) {
        val dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
        var v: View = find(dialog.window!!.decorView, text) ?: throw AssertionError("no '$text' in ${AppHarness.visibleTexts(dialog.window!!.decorView)}")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        AppHarness.settle()
    }

    /**
     * Collects every pie chart under [root] depth-first. Unlike find, it ignores isShown, so
     * charts in hidden subtrees are included too.
     */
    private fun charts(root: View): List<com.github.mikephil.charting.charts.PieChart> = when (root) {
        is com.github.mikephil.charting.charts.PieChart -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { charts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Setting currentItem directly skips swiping. settle lets the newly shown page's fragment
     * attach before page() looks it up.
     */
    private fun <T : TestablePaperActivity> showPage(paper: T, index: Int) {
        paper.viewPager.currentItem = index
        AppHarness.settle()
    }

    /**
     * The paper has two questions, with page 0 as its heading and the last page for submitting.
     * One question is answered, the draft is saved on leaving, then resumed, completed and
     * submitted. The interpretation of a wrongly answered question is then opened.
     */
    @Test
    fun selfStudyTestPaperDraftResumeSubmitHistoryAndInterpretation() {
        val paper = openTestPaper("期末复习", "期末模拟卷(二)")
        // a paper never started shows no grading notice
        assertTrue(texts(paper).toString(), texts(paper).contains("开始答题") && texts(paper).none { it.startsWith("试卷正在批改中") })
        click(paper, "开始答题")
        val start = started(paper)
        val testing = AppHarness.start<TestPaperPageActivity>(start).get()
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(testing), "study-test-paper-page.png")
        // a blank paper can't be handed in
        showPage(testing, testing.pageCount - 1)
        click(page(testing), "提交")
        // With nothing answered, submitting only shows a toast and the testing screen stays open.
        assertEquals("不能交白卷", ShadowToast.getTextOfLatestToast())
        // page 0 is the paper's heading; answer the first question, turn the page (the answer is taped to the draft), then leave
        showPage(testing, 1)
        click(page(testing), "B")
        showPage(testing, 2)
        // Going back asks for confirmation, and "退出" leaves the paper. The wait is on the
        // backend's state, because the draft is saved by a request, not locally.
        testing.onBackPressed()
        AppHarness.settle()
        dialogButton("退出")
        AppHarness.idleUntil { backend.state.getAsJsonArray("study_answer_sheets").any { it.asJsonObject.getAsJsonObject("answers").has("1521") } }
        assertTrue(testing.isFinishing)

        // the draft is resumed
        paper.onRefresh()
        AppHarness.idleUntil { find(paper.window.decorView, "继续完成") != null }
        click(paper, "继续完成")
        // One of the two questions holds an answer, so the resume dialog reads "1 / 2".
        assertTrue(AppHarness.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains("您已完成 1 / 2 答题"))
        dialogButton("继续答题")
        val resume = started(paper)
        val resumed = AppHarness.start<TestPaperPageActivity>(resume).get()
        AppHarness.settle()
        showPage(resumed, 2)
        click(page(resumed), "D")
        showPage(resumed, resumed.pageCount - 1)
        // With both questions answered, some text on the submit page must contain "0 题".
        assertTrue(texts(resumed).toString(), AppHarness.visibleTexts(page(resumed)).any { it.contains("0 题") })
        click(page(resumed), "提交")
        AppHarness.idleUntil { resumed.isFinishing }
        // The testing screen's result is handed back by hand, so the paper screen reloads and
        // shows it is finished.
        shadowOf(paper).receiveResult(resume, shadowOf(resumed).resultCode, shadowOf(resumed).resultIntent)
        AppHarness.idleUntil { find(paper.window.decorView, "您已完成该作业") != null }
        AppHarness.savePng(AppHarness.capture(paper), "study-test-paper-finished.png")
        // single requires exactly one submitted sheet for this paper. Its first answer is still B,
        // so the answer saved in the draft survived the resume.
        val sheet = backend.state.getAsJsonArray("study_answer_sheets").map { it.asJsonObject }
            .single { it.get("test_paper_id").asLong == 1447L && it.has("submitted_at") }
        assertEquals("B", sheet.getAsJsonObject("answers").get("1521").asString)
        assertTrue(texts(paper).toString(), texts(paper).contains("您已完成该作业"))

        // the answer history lists the submission with its computed score
        click(paper, "您已完成该作业")
        val history = follow<AnswerSheetListActivity>(paper)
        // Question 2 was answered D and the right answer is C, so one of two is right: 1 / 2 =
        // 50%.
        AppHarness.idleUntil { texts(history).contains("50%") }
        AppHarness.savePng(AppHarness.capture(history), "study-answer-sheet-history.png")
        assertTrue(texts(history).toString(), texts(history).containsAll(listOf("正确率", "50%")))
        // Finished so the later follow reads the next intent started by [paper], not one left from
        // the history screen.
        history.finish()

        // the interpretation shows the right answer of the question answered wrong
        // each question is a ring chart numbered in its centre; a finger's tap on question 2 opens it
        val chart = charts(paper.recyclerView).single { it.centerText.toString() == "2" }
        val now = android.os.SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, make a tap. Idling the looper for 500
        // ms lets any delayed handling of that tap run.
        chart.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        chart.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10f, 10f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        val review = follow<TestPaperPageActivity>(paper)
        AppHarness.idleUntil { texts(review).any { it.contains("C 是正确答案") } }
        AppHarness.savePng(AppHarness.capture(review), "study-test-paper-interpretation.png")
        assertTrue(texts(review).toString(), texts(review).any { it.contains("C 是正确答案") })
        // The interpretation request names the answer sheet's id, which the backend assigns, so it
        // is matched by pattern.
        assertTrue(backend.requests.any { it.matches(Regex("GET /v3/students/test_papers/1447/answer_sheets/\\d+/interpretation")) })
    }

    /**
     * The seeded paper is already finished with one question wrong. "强化" opens a popup whose
     * repeat item starts a redo quiz of that one question. Answering it right and confirming
     * removal takes it out of the error bag on the backend.
     */
    @Test
    fun redoTheWrongQuestionsAndTakeThemOutOfTheErrorBag() {
        val paper = openTestPaper("第一章 有理数", "有理数的加法 单元测试")
        assertTrue(texts(paper).contains("您已完成该作业"))
        click(paper, "强化")
        // The popup is looked up on the application shadow, because it has no activity window of
        // its own.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(R.id.popup_window_repeat).performClick()
        AppHarness.settle()
        val exam = follow<ExamPageActivity>(paper)
        AppHarness.savePng(AppHarness.capture(exam), "study-redo-quiz.png")
        // the redo quiz: its heading, the one question answered wrong (绝对值等于 2 的数是), the submit page
        assertEquals(3, exam.pageCount)
        showPage(exam, 1)
        click(page(exam), "C")
        showPage(exam, 2)
        click(page(exam), "提交")
        val result = follow<ExamResultActivity>(exam)
        AppHarness.idleUntil { result.countTextView.text.isNotEmpty() }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(result), "study-quiz-result.png")
        assertTrue(texts(result).toString(), texts(result).contains("题目数: 1"))
        // Spaces are stripped so the check holds however the counts in the sentence are spaced.
        assertTrue(result.detailTextView.text.toString(), result.detailTextView.text.toString().replace(" ", "").contains("您做对了1题,做错了0题"))
        result.removeButton.performClick()
        AppHarness.settle()
        dialogButton("确定")
        AppHarness.idleUntil { result.removeButton.text.toString() == "已移除" }
        // The backend's error bag must no longer hold any record for the redone question, not only
        // the button showing "已移除".
        assertFalse(backend.state.getAsJsonArray("errorbag_records").any { it.asJsonObject.get("question_id").asLong == 1503L })
    }

    /** the testing screen [overview] starts with [button], its page loaded with [sentences] */
    private fun <T : SpeakableStudyActivity2> testingScreen(overview: Activity, button: View, sentences: String): Pair<Intent, T> {
        // Opens the testing screen from [button], feeds its page the same sentences the overview
        // got, and waits until the evaluator panel is idle. The intent is returned with the
        // screen, because upload needs it to hand the result back.
        button.performClick()
        val intent = started(overview)
        val testing = AppHarness.start<T>(intent).get()
        AppHarness.settle()
        pageLoaded(testing)
        pageAnswers(testing, "repeat_text_page.init", sentences)
        assertTrue(AppHarness.idleUntil { panel(testing) is IdleSpeakableView })
        return intent to testing
    }

    /** the scored reading of [testing] is joined, uploaded after the confirmation, and handed back to [overview] */
    private fun upload(overview: Activity, intent: Intent, testing: SpeakableStudyActivity2, sentences: String) {
        // The right button opens the playback view. Its control button is enabled only once
        // playback is ready, so this wait is given 15000 ms instead of the default.
        panel(testing).evaluatorRightButton.performClick()
        assertTrue(AppHarness.idleUntil(15_000) { panel(testing) is EvaluatorPlaybackView && panel(testing).evaluatorControlButton.isEnabled })
        panel(testing).evaluatorControlButton.performClick()
        AppHarness.settle()
        // The control button asks for confirmation first. The positive button uploads the reading,
        // and the testing screen finishes only after the upload.
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("上传后可继续练习!", shadowOf(confirm).message.toString())
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppHarness.idleUntil { testing.isFinishing })
        // Hands the finished screen's result to [overview] through the harness, which is what
        // makes the overview fetch the new record.
        AppHarness.returnResult(overview, intent, testing)
        // the text's screen shows the new record and reloads it
        assertTrue(AppHarness.idleUntil { backend.requests.any { it.matches(Regex("GET /v3/students/speakable_texts/\\d+/records/\\d+")) } })
        AppHarness.settle()
        // The overview's page is reloaded along with the record, and the reloaded page asks for
        // its sentences again.
        pageAnswers(overview, "repeat_text_page.init", sentences)
    }

    /**
     * Grants English membership and calls the harness's speakingDevice before the screens open. It
     * then opens [name] from the unit texts list, leaving the caller to follow the screen that
     * click starts.
     */
    private fun unitText(name: String): TextbookByUnitTextActivity {
        backend.grantMembership(1, "english")
        speakingDevice()
        val (main, _) = studyTab()
        val english = openSubject(main, "英语")
        click(english, "课文跟读与朗读")
        val byUnitText = follow<TextbookByUnitTextActivity>(english)
        click(byUnitText, name)
        return byUnitText
    }

    /**
     * Two sentences are read in turn. The first is recorded silently and fails, then recorded
     * aloud and passes. The second passes at once, and after the last sentence the right button
     * offers the preview. The reading is then uploaded and checked in the backend's state.
     */
    @Test
    fun followReadingScoredAndUploaded() {
        // the sentences the follow-reading page finds in the text, with their place in the recording, as its script answers them
        val sentences = "[{\"position\": \"p0\", \"time\": 0.0, \"duration\": 1.5, \"content\": \"Hello, I'm Cindy.\"}," +
            " {\"position\": \"p1\", \"time\": 1.5, \"duration\": 1.5, \"content\": \"What's your name?\"}]"
        val byUnitText = unitText("1a 对话")
        val repeat = follow<RepeatTextActivity>(byUnitText)
        pageLoaded(repeat)
        pageAnswers(repeat, "repeat_text_page.init", sentences)
        // the seed holds a record of this text: the redo button starts the practice again
        assertTrue(AppHarness.idleUntil { repeat.redoSection.visibility == View.VISIBLE })
        val (intent, testing) = testingScreen<RepeatTextTestingActivity>(repeat, repeat.redoSection.redoButton, sentences)
        // The counter shows the current sentence out of the sentences the page was given, so two
        // sentences give "1/2".
        assertEquals("1/2", panel(testing).evaluatorCount.text.toString())
        // the text's recording loads and the first sentence plays; its playing is skipped
        panel(testing).evaluatorControlButton.performClick()
        // Each pass waits for the sentence's playing panel, skips it with the right button, then
        // records.
        for (sentence in 1..2) {
            assertTrue(AppHarness.idleUntil { panel(testing) is CoursewareEvaluatorPanel })
            assertEquals("$sentence/2", panel(testing).evaluatorCount.text.toString())
            panel(testing).evaluatorRightButton.performClick()
            assertTrue(AppHarness.idleUntil { panel(testing) is RecordEvaluatorPanel })
            if (sentence == 1) {
                // read in silence, the sentence fails; read again aloud, it passes
                record(testing, 0, panel(testing).evaluatorControlButton) { it is ScoredSpeakableView }
                assertTrue(panel(testing).evaluatorPrompt.text.toString(), panel(testing).evaluatorPrompt.text.startsWith("此句跟读不合格"))
                // The left button retries the failed sentence and returns the panel to recording.
                panel(testing).evaluatorLeftButton.performClick()
                assertTrue(AppHarness.idleUntil { panel(testing) is RecordEvaluatorPanel })
            }
            record(testing, 8000, panel(testing).evaluatorControlButton) { it is ScoredSpeakableView }
            assertTrue(panel(testing).evaluatorPrompt.text.toString(), panel(testing).evaluatorPrompt.text.startsWith("读得太棒了"))
            // Only after the first sentence does the right button move on. After the second it
            // stays on the last sentence with the label "预览成绩".
            if (sentence == 1) {
                AppHarness.savePng(AppHarness.capture(testing), "study-follow-reading.png")
                panel(testing).evaluatorRightButton.performClick()
            }
        }
        assertEquals("预览成绩", panel(testing).evaluatorRightButton.text.toString())
        upload(repeat, intent, testing, sentences)
        // the backend's record of the two scored sentences, and the text's screen shows it
        val records = backend.state.getAsJsonArray("study_speakable_records").map { it.asJsonObject }.filter { it.get("courseware_id").asLong == 1460L }
        // The seed already holds one record for this courseware, so one more makes two. The last
        // one is the upload.
        assertEquals(2, records.size)
        // One entry per sentence, in reading order, tagged with the position the page gave it.
        assertEquals(listOf("p0", "p1"), records.last().getAsJsonArray("entries").map { it.asJsonObject.get("origin_position").asString })
        assertEquals(100.0, records.last().get("score").asDouble, 0.01)
        // The uploaded audio is looked up in the backend's uploads by the part of audio_url after
        // "18090", and must not be empty.
        assertTrue(backend.uploads[records.last().get("audio_url").asString.substringAfter("18090")]!!.isNotEmpty())
        assertTrue(backend.requests.contains("GET /v3/students/speakable_texts/1460/records/${records.last().get("id").asLong}"))
        AppHarness.savePng(AppHarness.capture(repeat), "study-follow-reading-done.png")
        assertTrue(texts(repeat).toString(), texts(repeat).contains("您已完成该作业"))
    }

    /**
     * One sentence is read as a whole text. Silence fails with a reread offered on the left
     * button, a loud reading passes, and the upload leaves a single record scored 100 and the redo
     * section showing.
     */
    @Test
    fun readAloudScoredAndUploaded() {
        val sentences = "[{\"position\": \"p0\", \"time\": 0.0, \"duration\": 2.0, \"content\": \"My name is Gina. Nice to meet you.\"}]"
        val byUnitText = unitText("2b 短文")
        val speech = follow<SpeechTextActivity>(byUnitText)
        pageLoaded(speech)
        pageAnswers(speech, "repeat_text_page.init", sentences)
        // The start button is enabled only after the page has its sentences, so both visibility
        // and enabled are awaited.
        assertTrue(AppHarness.idleUntil { speech.startSection.visibility == View.VISIBLE && speech.startSection.startButton.isEnabled })
        val (intent, testing) = testingScreen<SpeechTextTestingActivity>(speech, speech.startSection.startButton, sentences)
        // read in silence the text fails; read again aloud it passes
        record(testing, 0, panel(testing).evaluatorControlButton) { it is SpeakableScoreView }
        assertTrue(panel(testing).evaluatorPrompt.text.toString(), panel(testing).evaluatorPrompt.text.startsWith("朗读不合格"))
        assertEquals("重读本句", panel(testing).evaluatorLeftButton.text.toString())
        // The reread here starts from the left button, unlike the first recording, which used the
        // control button.
        record(testing, 8000, panel(testing).evaluatorLeftButton) { it is SpeakableScoreView }
        assertTrue(panel(testing).evaluatorPrompt.text.toString(), panel(testing).evaluatorPrompt.text.startsWith("读得太棒了"))
        AppHarness.savePng(AppHarness.capture(testing), "study-read-aloud.png")
        upload(speech, intent, testing, sentences)
        // single holds because the seed has no record for this courseware, so the upload makes the
        // only one.
        val record = backend.state.getAsJsonArray("study_speakable_records").map { it.asJsonObject }.single { it.get("courseware_id").asLong == 1461L }
        assertEquals(100.0, record.get("score").asDouble, 0.01)
        assertTrue(AppHarness.idleUntil { speech.redoSection.visibility == View.VISIBLE })
        assertTrue(texts(speech).toString(), texts(speech).contains("您已完成该作业"))
    }

    /**
     * No membership is granted for speaking and no recording happens. The seeded record alone
     * fills the history.
     */
    @Test
    fun pastSpeakingRecordsAreListed() {
        backend.grantMembership(1, "english")
        val (main, _) = studyTab()
        val english = openSubject(main, "英语")
        click(english, "课文跟读与朗读")
        val byUnitText = follow<TextbookByUnitTextActivity>(english)
        click(byUnitText, "1a 对话")
        val repeat = follow<RepeatTextActivity>(byUnitText)
        // Waits for the submitted-records request, because the "您已完成该作业" state comes from its
        // response.
        AppHarness.idleUntil { backend.requests.contains("GET /v3/students/speakable_texts/1460/records/submitted") }
        pageLoaded(repeat)
        AppHarness.idleUntil { find(repeat.window.decorView, "您已完成该作业") != null }
        AppHarness.savePng(AppHarness.capture(repeat), "study-repeat-text.png")
        // the seed holds one record of student1 for this text, scored 86.0
        click(repeat, "您已完成该作业")
        val history = follow<SpeakableRecordListHistoryActivity>(repeat)
        AppHarness.idleUntil { history.recycleView.adapter?.itemCount ?: 0 > 0 }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(history), "study-speaking-history.png")
        // Exactly one row, so nothing but the seeded record is listed.
        assertEquals(1, history.recycleView.adapter!!.itemCount)
        assertTrue(texts(history).toString(), texts(history).any { it.contains("86") })
        assertTrue(texts(history).toString(), texts(history).contains("用时：1:05"))
    }
}
