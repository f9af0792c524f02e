package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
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

    private fun texts(activity: Activity) = AppHarness.visibleTexts(activity.window.decorView)

    /** Clicks the shown view whose text is [text], or its nearest clickable parent. */
    private fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    private fun click(root: View, text: String) {
        AppHarness.idleUntil { find(root, text) != null }
        var v: View = find(root, text) ?: throw AssertionError("no '$text' in ${AppHarness.visibleTexts(root)}")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        AppHarness.settle()
    }

    private fun find(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root is TextView && root.text?.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The intent [from] starts next, waiting for the requests before it. */
    private fun started(from: Activity): Intent {
        var intent: Intent? = null
        AppHarness.idleUntil { AppHarness.nextStarted(from).also { intent = it } != null }
        return intent ?: throw AssertionError("${from.javaClass.simpleName} started nothing; shows ${texts(from)}")
    }

    private fun <T : Activity> follow(from: Activity): T {
        val intent = started(from)
        return AppHarness.start<T>(intent).get().also { AppHarness.settle() }
    }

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
        val activity = follow<StudentStudyActivity>(main)
        AppHarness.idleUntil { activity.moreRecycleView.adapter != null }
        AppHarness.settle()
        return activity
    }

    @Test
    fun job29_pickGradeThenOpenMyTextbook() {
        val (main, study) = studyTab()
        assertEquals("七年级", study.menuTextView.text.toString())
        assertTrue(AppHarness.visibleTexts(study.requireView()).containsAll(listOf("自学", "数学", "英语")))

        study.menuTextView.performClick()
        val pick = AppHarness.nextStarted(main)!!
        val picker = AppHarness.start<SelectGradeActivity>(pick).get()
        AppHarness.idleUntil { picker.recyclerView.adapter?.itemCount == 3 }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(picker), "student-select-grade.png")
        click(picker, "九年级")
        assertTrue(picker.isFinishing)
        shadowOf(main).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        AppHarness.idleUntil { study.subjectRecycleView.adapter?.itemCount == 1 }
        AppHarness.settle()
        assertEquals("九年级", study.menuTextView.text.toString())
        assertFalse("英语 is not taught in grade 9", AppHarness.visibleTexts(study.requireView()).contains("英语"))

        val book = openSubject(main, "数学")
        AppHarness.savePng(AppHarness.capture(book), "student-study-textbooks.png")
        val shown = texts(book)
        assertTrue(shown.toString(), shown.containsAll(listOf("数学", "数学 七年级上册 (人教版)", "第一章 有理数", "专题训练", "期末复习")))
        assertTrue(backend.requests.any { it.startsWith("GET /v3/students/grades/") && it.endsWith("/subjects/21/my_schoolbook") })
    }

    @Test
    fun job30_changeTheEditionOfTheTextbook() {
        val (main, _) = studyTab()
        val book = openSubject(main, "数学")
        click(book, "切换教材")
        val pick = started(book)
        val picker = AppHarness.start<SchoolbookV3Activity>(pick).get()
        AppHarness.idleUntil { find(picker.window.decorView, "北师大版") != null }
        AppHarness.savePng(AppHarness.capture(picker), "schoolbook-others.png")
        // the current book is not schooling-edition, so the "其他" page opens: books grouped by edition
        assertTrue(texts(picker).toString(), texts(picker).containsAll(listOf("人教版", "北师大版", "数学 七年级上册 (北师大版)")))
        // the search page lists the schooling edition for the grade and term
        click(picker, "搜索")
        AppHarness.idleUntil { find(picker.window.decorView, "数学 七年级上册 (沪教版)") != null }
        click(picker, "其他")
        click(picker, "数学 七年级上册 (北师大版)")
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(book).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        AppHarness.idleUntil { find(book.window.decorView, "第一章 丰富的图形世界") != null }
        assertTrue(texts(book).contains("数学 七年级上册 (北师大版)"))
        assertFalse(texts(book).contains("第一章 有理数"))

        // choosing the book already shown changes nothing
        click(book, "切换教材")
        val again = started(book)
        val picker2 = AppHarness.start<SchoolbookV3Activity>(again).get()
        AppHarness.settle()
        click(picker2, "数学 七年级上册 (北师大版)")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker2).resultCode)
    }

    @Test
    fun job31_browseByUnitGroupingCoursewareAndUnitText() {
        val (main, _) = studyTab()
        val book = openSubject(main, "数学")

        click(book, "第一章 有理数")
        val byUnit = follow<TextbookByUnitActivity>(book)
        AppHarness.idleUntil { byUnit.viewPager.adapter != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(byUnit), "textbook-by-unit.png")
        val unitTexts = texts(byUnit)
        assertTrue(unitTexts.toString(), unitTexts.containsAll(listOf("第一单元 正数和负数", "第二单元 有理数的加减法",
            "1.1 正数和负数", "正数和负数 课时练习", "有理数 听写", "总课件数: 4", "已完成数: 1")))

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

        val english = openSubject(main, "英语")
        click(english, "课文跟读与朗读")
        val byUnitText = follow<TextbookByUnitTextActivity>(english)
        AppHarness.idleUntil { byUnitText.viewPager.adapter != null }
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(byUnitText), "textbook-by-unit-text.png")
        assertTrue(texts(byUnitText).toString(), texts(byUnitText).containsAll(listOf("Unit 1 My name's Gina.", "Section A", "1a 对话", "2b 短文")))
        assertNotNull(byUnitText.viewPager.adapter)
    }

    private fun openUnitTextbook(): TextbookByUnitActivity {
        val (main, _) = studyTab()
        val book = openSubject(main, "数学")
        click(book, "第一章 有理数")
        val byUnit = follow<TextbookByUnitActivity>(book)
        AppHarness.idleUntil { byUnit.viewPager.adapter != null }
        AppHarness.settle()
        return byUnit
    }

    /** The bridge page finishes loading, as a WebView with a renderer would report it. */
    private fun pageLoaded(activity: Activity) {
        val web = shadowOf(activity.window.decorView.findViewById<android.webkit.WebView>(R.id.js_bridge_view_webview))
        assertTrue(AppHarness.idleUntil { web.lastLoadedUrl != null })
        web.performSuccessfulPageLoadClientCallbacks()
        AppHarness.settle()
    }

    @Test
    fun job34_35_anUnpaidStudentGetsTheReminderInsteadOfListeningOrReference() {
        val byUnit = openUnitTextbook()
        for (name in listOf("有理数 听写", "有理数 知识讲解")) {
            click(byUnit, name)
            val reminder = ShadowDialog.getLatestDialog()
            assertTrue(reminder.isShowing)
            assertTrue(AppHarness.visibleTexts(reminder.window!!.decorView).containsAll(listOf("无法使用", "该功能暂时无法使用")))
            assertEquals(null, AppHarness.nextStarted(byUnit))
            reminder.dismiss()
        }
        assertFalse(backend.requests.any { it.startsWith("GET /v3/students/listen_texts") || it.startsWith("GET /v3/students/references") })
    }

    @Test
    fun job38_pastSpeakingRecordsAreListed() {
        backend.grantMembership(1, "english")
        val (main, _) = studyTab()
        val english = openSubject(main, "英语")
        click(english, "课文跟读与朗读")
        val byUnitText = follow<TextbookByUnitTextActivity>(english)
        click(byUnitText, "1a 对话")
        val repeat = follow<RepeatTextActivity>(byUnitText)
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
        assertEquals(1, history.recycleView.adapter!!.itemCount)
        assertTrue(texts(history).toString(), texts(history).any { it.contains("86") })
        assertTrue(texts(history).toString(), texts(history).contains("用时：1:05"))
    }
}
