/*
 * Drives the teacher's material tab end to end under Robolectric, with a StubBackend started
 * before and stopped after each test. Every test begins in materialTab, which signs in, taps the
 * study tab and waits for a given text. From there a test follows started intents:
 * AppHarness.nextStarted reads the intent that an activity launched, and AppHarness.start builds
 * the target, so a screen has to launch before its successor can be built. Assertions read the
 * visible texts, the backend's recorded requests and its JSON state, and several tests save PNG
 * captures. layOut sizes a recycler view so that viewsOf can walk its rows.
 */
package com.ll100.leaf

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.LaunchActivity
import com.ll100.leaf.ui.teacher_taught.ListenTextActivity
import com.ll100.leaf.ui.teacher_taught.TextbookContainerDialog
import android.content.Intent
import android.net.Uri
import com.ll100.leaf.ui.teacher_taught.ReferenceActivity
import com.ll100.leaf.AppHarness.panel
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.IdleSpeakableView
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableScoreView
import com.ll100.leaf.ui.teacher_taught.RepeatTextTestingActivity
import com.ll100.leaf.ui.teacher_taught.TeacherStudySpeakableTextActivity
import com.ll100.leaf.ui.teacher_taught.TeacherTaughtBaseActivity
import com.ll100.leaf.ui.teacher_taught.SwitchClazzActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.teacher_taught.TextbookByUnitActivity
import com.ll100.leaf.ui.teacher_taught.TextbookByUnitTextActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import org.robolectric.shadows.ShadowAlertDialog
import com.ll100.leaf.ui.teacher_taught.TestPaperActivity
import com.ll100.leaf.ui.teacher_taught.PublishByPartitionDialog
import com.ll100.leaf.ui.teacher_workout.PublishMainActivity
import com.ll100.leaf.ui.teacher_workout.TeacherHomeworkContainerFragment
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The teacher's material tab: the class's schoolbook, its textbooks, their units and coursewares. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeacherMaterialTest {
    /**
     * Set anew by startBackend for each test; assertions read its requests list, state JSON and
     * uploads.
     */
    private lateinit var backend: StubBackend

    /**
     * Runs before each test, so sign-in and every screen's requests in the test reach this
     * backend.
     */
    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    fun stopBackend() {
        backend.stop()
    }

    /**
     * Blocks until shown is among the visible texts. The defaults are teacher1's login and a
     * chapter of that account's first class. Only englishTeacherSeesTheCoursewaresOfTheUnitTexts
     * passes teacher2's login and a text of its own tab.
     */
    private fun materialTab(login: String = "teacher1", password: String = "secret3", shown: String = "第一章 有理数"): FragmentActivity {
        // The cast to FragmentActivity lets aCoursewareOfTheEnglishBookIsPublishedAsEnglish reach
        // supportFragmentManager later.
        val main = AppHarness.signIn(login, password) as FragmentActivity
        main.findViewById<View>(R.id.teacher_study).performClick()
        // Callers click rows of the tab right after this returns, so the wait is on content rather
        // than a single settle.
        AppHarness.idleUntil { shown in AppHarness.visibleTexts(main.window.decorView) }
        return main
    }

    /** the class switcher the material tab's class name opens, with the request that opened it */
    private fun switchClazz(main: FragmentActivity): Pair<Intent, SwitchClazzActivity> {
        main.findViewById<View>(R.id.switch_clazz_text).performClick()
        // The intent is returned as well because callers hand the switcher's result back to main
        // under it. Without that, main never learns the chosen class.
        val request = AppHarness.nextStarted(main)!!
        return request to AppHarness.start<SwitchClazzActivity>(request).get()
    }

    /** the textbook 第一章 有理数 of the material tab, by unit */
    private fun textbook(main: FragmentActivity): TextbookByUnitActivity {
        AppHarness.clickText(main.window.decorView, "第一章 有理数")
        val textbook = AppHarness.start<TextbookByUnitActivity>(AppHarness.nextStarted(main)!!).get()
        // Tests using this helper click rows such as 有理数的由来, so it returns only after that row is
        // visible.
        AppHarness.idleUntil { "有理数的由来" in texts(textbook) }
        return textbook
    }

    /**
     * Texts of the activity's whole window; most assertions compare against this list.
     */
    private fun texts(activity: Activity) = AppHarness.visibleTexts(activity.window.decorView)

    /**
     * Checks teacher1's first class on the tab and the unit list of 第一章 有理数. It then checks that
     * choosing 七年级(2)班 replaces the schoolbook and chapters with that class's.
     */
    @Test
    fun teacherBrowsesTheTextbookByUnitAndSwitchesClass() {
        val main = materialTab()
        assertTrue(texts(main).containsAll(listOf("七年级(1)班", "数学 七年级上册 (人教版)", "第一章 有理数", "第二章 整式的加减")))
        AppHarness.savePng(AppHarness.capture(main), "teacher-material.png")

        AppHarness.clickText(main.window.decorView, "第一章 有理数")
        val textbook = AppHarness.start<TextbookByUnitActivity>(AppHarness.nextStarted(main)!!).get()
        AppHarness.idleUntil { "有理数的由来" in texts(textbook) }
        // The first argument puts the actual texts into the failure message, as in the other
        // containsAll checks.
        assertTrue(texts(textbook).toString(), texts(textbook).containsAll(listOf("1.1 正数和负数", "正数和负数 课时练习", "正数和负数 听力", "1.2 有理数", "有理数的由来")))
        AppHarness.savePng(AppHarness.capture(textbook), "teacher-textbook-by-unit.png")

        val (request, switch) = switchClazz(main)
        AppHarness.idleUntil { "七年级(2)班" in texts(switch) }
        assertTrue(texts(switch).contains("七年级(1)班"))
        AppHarness.clickText(switch.window.decorView, "七年级(2)班")
        // Clicking a class finishes the switcher at once, so its result code and intent are
        // already set when read below.
        assertTrue(switch.isFinishing)
        // The result is delivered by hand through receiveResult, keyed by the request intent main
        // started; main reloads only after this.
        shadowOf(main).receiveResult(request, shadowOf(switch).resultCode, shadowOf(switch).resultIntent)
        AppHarness.idleUntil { "第五章 相交线与平行线" in texts(main) }
        assertTrue(texts(main).containsAll(listOf("七年级(2)班", "数学 七年级下册 (人教版)")))
        // The old class's chapter has to be gone, not merely joined by the new class's chapters.
        assertEquals(false, texts(main).contains("第一章 有理数"))
    }
    /** the unit-text textbook lists its texts by unit; a text offers its coursewares, and one is previewed. */
    @Test
    fun teacherPreviewsACoursewareOfAUnitText() {
        val main = materialTab()
        AppHarness.clickText(main.window.decorView, "章节导读")
        val textbook = AppHarness.start<TextbookByUnitTextActivity>(AppHarness.nextStarted(main)!!).get()
        AppHarness.idleUntil { "有理数 导读" in texts(textbook) }
        assertTrue(texts(textbook).toString(), texts(textbook).containsAll(listOf("第一章 有理数", "1.1 正数和负数", "正数和负数 导读", "1.2 有理数")))
        AppHarness.clickText(textbook.window.decorView, "正数和负数 导读")
        // The text opens an AlertDialog listing its coursewares; getLatestAlertDialog returns the
        // one just shown.
        val choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("听一听", "读一读"), choice.items.map { it.toString() })
        // Index 1 is 读一读, the second of the two asserted items, which starts a ReferenceActivity.
        choice.clickOnItem(1)
        val preview = AppHarness.start<ReferenceActivity>(AppHarness.nextStarted(textbook)!!).get()
        AppHarness.settle()
        assertTrue(texts(preview).toString(), texts(preview).containsAll(listOf("正数和负数 导读", "您尚未布置过该作业")))
    }

    /** teacher2's English book places its unit texts; 课文跟读与朗读 lists their coursewares. */
    @Test
    fun englishTeacherSeesTheCoursewaresOfTheUnitTexts() {
        // Passing the text to wait on makes materialTab wait for teacher2's English book instead
        // of 第一章 有理数.
        val main = materialTab("teacher2", "secret1204", "课文跟读与朗读")
        AppHarness.clickText(main.window.decorView, "课文跟读与朗读")
        val textbook = AppHarness.start<TextbookByUnitTextActivity>(AppHarness.nextStarted(main)!!).get()
        AppHarness.idleUntil { "2b 短文" in texts(textbook) }
        assertTrue(texts(textbook).toString(), texts(textbook).containsAll(listOf("总课件数: 2", "Unit 1 My name's Gina.", "1a 对话", "2b 短文")))
    }

    /** teacher1 publishes a courseware of its English class's book; the homework is stored under 英语, not its primary subject. */
    @Test
    fun aCoursewareOfTheEnglishBookIsPublishedAsEnglish() {
        val main = materialTab()
        val (request, switch) = switchClazz(main)
        // Three rows: 七年级(1)班, then 七年级(2)班 for maths and again for English. Waiting for all three
        // makes index 2 clickable.
        AppHarness.idleUntil { switch.recyclerView.childCount == 3 }
        // its class 七年级(2)班 stands once for each subject taught there: maths, then English
        switch.recyclerView.getChildAt(2).performClick()
        // Passes the switcher's result to main under request, so the tab changes to the English
        // class.
        AppHarness.returnResult(main, request, switch)
        AppHarness.idleUntil { "课文跟读与朗读" in texts(main) }
        AppHarness.clickText(main.window.decorView, "课文跟读与朗读")
        val textbook = AppHarness.start<TextbookByUnitTextActivity>(AppHarness.nextStarted(main)!!).get()
        AppHarness.idleUntil { "1a 对话" in texts(textbook) }
        AppHarness.clickText(textbook.window.decorView, "1a 对话")
        AppHarness.settle()
        // Started as a plain Activity because the test asserts nothing about which preview class
        // 1a 对话 opens.
        val preview = AppHarness.start<Activity>(AppHarness.nextStarted(textbook)!!).get()
        AppHarness.settle()
        AppHarness.clickText(preview.window.decorView, "布置作业")
        // the list's last class is the English 七年级(2)班
        val publish = publishScreen(preview) { it.last() }
        // A deadline is chosen first: the time item opens a choice dialog, and its first item is
        // taken.
        publish.deadlineTimeItem.performClick()
        AppHarness.settle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        AppHarness.settle()
        publish.publishButton.performClick()
        // idleUntil's result is asserted, so a POST that never arrives fails the test instead of
        // timing out silently.
        assertTrue(AppHarness.idleUntil { backend.requests.any { it.startsWith("POST /v3/teachers/batch_workathons") } })
        AppHarness.settle()
        // last() assumes the created workathon is appended to the end of the state's workathons
        // array.
        val created = backend.state.getAsJsonArray("workathons").last().asJsonObject.getAsJsonObject("workathon")
        assertEquals("七年级(2)班", created.getAsJsonObject("clazz").get("fullname").asString)
        assertEquals("1a 跟读", created.getAsJsonArray("homeworks")[0].asJsonObject.get("courseware_name").asString)
        // subject_name follows the chosen class row's subject, 英语, even though 七年级(2)班 is listed
        // first under maths.
        assertEquals("英语", created.get("subject_name").asString)
        // and it is among her homework, though 七年级(2)班 is not her first class
        main.findViewById<View>(R.id.teacher_homework).performClick()
        AppHarness.settle()
        // single() fails if the fragment manager holds zero or several homework containers.
        val homework = main.supportFragmentManager.fragments.filterIsInstance<TeacherHomeworkContainerFragment>().single()
        // getTabAt(2)!! fails at once if the layout has fewer than three tabs.
        homework.tabLayout.getTabAt(2)!!.view.performClick()
        assertTrue(AppHarness.idleUntil { "1a 跟读" in AppHarness.visibleTexts(homework.view!!) })
    }

    /** the teacher changes to another edition of the subject; the tab shows its textbooks. */
    @Test
    fun teacherChangesTheSchoolbookToAnotherEdition() {
        val main = materialTab()
        // The schoolbook section starts SchoolbookV3Activity; its intent is kept as request so the
        // pick can be returned to main.
        main.findViewById<View>(R.id.schoolbook_select_section).performClick()
        val request = AppHarness.nextStarted(main)!!
        val picker = AppHarness.start<SchoolbookV3Activity>(request).get()
        // Waiting on the other edition's entry makes sure the picker has listed both editions
        // before the click.
        AppHarness.idleUntil { "数学 七年级上册 (北师大版)" in texts(picker) }
        assertTrue(texts(picker).toString(), texts(picker).containsAll(listOf("人教版", "数学 七年级下册 (人教版)", "北师大版")))
        AppHarness.clickText(picker.window.decorView, "数学 七年级上册 (北师大版)")
        AppHarness.returnResult(main, request, picker)
        AppHarness.idleUntil { "第一章 丰富的图形世界" in texts(main) }
        assertTrue(texts(main).contains("数学 七年级上册 (北师大版)"))
        // The 人教版 chapter has to disappear once the 北师大版 book is shown.
        assertEquals(false, texts(main).contains("第一章 有理数"))
    }

    /**
     * Opens a listening text and a reference of the textbook. Each must start its expected
     * activity and show its name and status text, and 布置作业 on each must start ClazzListActivity.
     * Afterwards the backend must have received a GET for each courseware.
     */
    @Test
    fun teacherPreviewsAListeningTextAndAReferenceAndGoesToPublishThem() {
        val textbook = textbook(materialTab())
        for ((name, screen) in listOf("正数和负数 听力" to ListenTextActivity::class.java, "有理数的由来" to ReferenceActivity::class.java)) {
            AppHarness.clickText(textbook.window.decorView, name)
            val intent = AppHarness.nextStarted(textbook)!!
            // Compares the started component's class name, so each row must open its own screen
            // type, not just any screen.
            assertEquals(screen.name, intent.component!!.className)
            val preview = AppHarness.start<Activity>(intent).get()
            AppHarness.settle()
            assertTrue(texts(preview).toString(), texts(preview).containsAll(listOf(name, "您尚未布置过该作业")))
            AppHarness.savePng(AppHarness.capture(preview), "teacher-preview-${screen.simpleName}.png")
            AppHarness.clickText(preview.window.decorView, "布置作业")
            val publish = AppHarness.nextStarted(preview)!!
            assertEquals(ClazzListActivity::class.java.name, publish.component!!.className)
        }
        // containsAll ignores order and any other requests sent during the test.
        assertTrue(backend.requests.containsAll(listOf("GET /v3/teachers/listen_texts/courseware-1721", "GET /v3/teachers/references/courseware-1722")))
    }
    /** a screen's objects are written to bundles.sqlite under its bucket when it saves its state, and survive a recreate. */
    @Test
    fun aPreviewKeepsItsObjectsInTheLocalCacheAcrossARecreate() {
        val textbook = textbook(materialTab())
        AppHarness.clickText(textbook.window.decorView, "正数和负数 听力")
        val intent = AppHarness.nextStarted(textbook)!!
        // Built with buildActivity rather than AppHarness.start so the controller can save state
        // and recreate the activity.
        val controller = org.robolectric.Robolectric.buildActivity(ListenTextActivity::class.java, intent).setup()
        AppHarness.settle()
        // Saving state is the step the comment above ties to writing the bucket's objects.
        controller.saveInstanceState(android.os.Bundle())
        // The bucket key travels as the intent's bucketKey extra; it is the value the rows are
        // filtered by.
        val bucket = intent.getStringExtra("bucketKey")!!
        // Opens bundles.sqlite read-only on each call and returns the names stored for bucket,
        // sorted by name. use closes the cursor and the database even if the query throws.
        fun stored(): List<String> = android.database.sqlite.SQLiteDatabase.openDatabase(
            textbook.getDatabasePath("bundles.sqlite").path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name FROM bus_objects WHERE bucket = ? ORDER BY name", arrayOf(bucket)).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
            }
        }
        // ORDER BY name makes the three names come back in the order courseware, schoolbook,
        // textbook.
        assertEquals(listOf("courseware", "schoolbook", "textbook"), stored())
        // recreate destroys the activity and builds it again from the saved state, so the text
        // shown afterwards comes from the restored screen.
        controller.recreate()
        AppHarness.settle()
        assertTrue(texts(controller.get()).contains("正数和负数 听力"))
        controller.get().finish()
        // Finishing the activity must leave no rows under its bucket.
        assertEquals(emptyList<String>(), stored())
    }

    /**
     * A link with series, schoolbook, clazz and subject parameters goes through LaunchActivity and
     * TextbookContainerDialog to the textbook screen.
     */
    @Test
    fun aTextbookLinkOpensTheTextbookOfTheClass() {
        val main = materialTab()
        // Uri.encode escapes the series name, which contains non-ASCII characters and a space.
        val link = Uri.parse(main.getString(R.string.url_scheme_prefix) + "://textbook/open?series=" + Uri.encode("第一章 有理数") + "&schoolbook=51&clazz=11&subject=21")
        AppHarness.start<LaunchActivity>(Intent(Intent.ACTION_VIEW, link).setClass(main, LaunchActivity::class.java))
        var next = AppHarness.nextStarted(main)
        // Other intents started from main are skipped until the dialog's appears; if it never
        // comes, next!! fails.
        while (next != null && next.component!!.className != TextbookContainerDialog::class.java.name) next = AppHarness.nextStarted(main)
        val dialog = AppHarness.start<TextbookContainerDialog>(next!!).get()
        // The dialog finishes itself, and the textbook screen's intent is then read from the
        // dialog, not from main.
        AppHarness.idleUntil { dialog.isFinishing }
        val textbook = AppHarness.start<TextbookByUnitActivity>(AppHarness.nextStarted(dialog)!!).get()
        AppHarness.idleUntil { "有理数的由来" in texts(textbook) }
        assertTrue(texts(textbook).containsAll(listOf("第一章 有理数", "1.1 正数和负数", "正数和负数 课时练习")))
    }

    /**
     * Walks depth-first, parent before children, and collects root and every descendant that is an
     * instance of type; a root that is not a ViewGroup yields itself or nothing. Example: for a
     * LinearLayout holding a TextView, asking for View::class.java returns both, the layout first.
     */
    private fun <T : View> viewsOf(root: View, type: Class<T>): List<T> = if (root is android.view.ViewGroup)
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) + (0 until root.childCount).flatMap { viewsOf(root.getChildAt(it), type) }
        else listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root))

    /**
     * Measures exactly 720 px wide and at most 4000 px tall, then lays out at the measured size,
     * so a RecyclerView creates its row views before viewsOf walks them. 720 px is the 360dp width
     * of the test config at xhdpi, where 1dp is 2 px.
     */
    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /** Chooses the class row [pick] of the class list [from] opened, and returns the publishing screen the list opens. */
    private fun publishScreen(from: Activity, pick: (List<View>) -> View): PublishMainActivity {
        // The class list is started from the intent that from launched when 布置作业 or the publish
        // step was pressed.
        val clazzList = AppHarness.start<ClazzListActivity>(AppHarness.nextStarted(from)!!).get()
        AppHarness.settle()
        layOut(clazzList.recyclerView)
        // Only views with id clazz_selected_section are passed to pick, so first() and last()
        // index class rows and nothing else.
        pick(viewsOf(clazzList.recyclerView, View::class.java).filter { it.id == R.id.clazz_selected_section }).performClick()
        // The teachership button starts the publish screen, whose intent is then read from
        // clazzList.
        clazzList.teachershipSelectedButton.performClick()
        return AppHarness.start<PublishMainActivity>(AppHarness.nextStarted(clazzList)!!).get().also { AppHarness.settle() }
    }

    /** a textbook's test paper is previewed, published by one of its parts, tried and scored. */
    @Test
    fun teacherPreviewsATestPaperPublishesAPartAndTriesIt() {
        val textbook = textbook(materialTab())
        AppHarness.clickText(textbook.window.decorView, "正数和负数 课时练习")
        val paper = AppHarness.start<TestPaperActivity>(AppHarness.nextStarted(textbook)!!).get()
        AppHarness.idleUntil { "二、填空题" in texts(paper) }
        assertTrue(texts(paper).toString(), texts(paper).containsAll(listOf("正数和负数 课时练习", "一、选择题", "二、填空题", "您尚未布置过该作业", "完成时间: 尚未完成")))
        AppHarness.savePng(AppHarness.capture(paper), "teacher-test-paper.png")

        // a question's cell opens its page to preview
        layOut(paper.recyclerView)
        // The question cell is tapped through the first PieChart in the laid-out list.
        val chart = viewsOf(paper.recyclerView, com.github.mikephil.charting.charts.PieChart::class.java).first()
        val now = android.os.SystemClock.uptimeMillis()
        // The tap is two raw touch events at the same point, down and then up 50 ms later.
        chart.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        chart.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10f, 10f, 0))
        // Advancing the main looper 500 ms lets delayed work from the tap run before the started
        // intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        val preview = AppHarness.start<TestPaperPageActivity>(AppHarness.nextStarted(paper)!!).get()
        AppHarness.settle()
        // showPage returns the page view at the pager's current item; its texts hold the first
        // question.
        val question = AppHarness.visibleTexts(AppHarness.showPage(preview, preview.viewPager.currentItem))
        assertTrue(question.toString(), question.contains("1.  5 的相反数是 ( )"))
        preview.finish()

        // publish one part: the picker lists the whole paper and its parts (its first tap builds it, later taps show it)
        paper.footerSection.publishButton.performClick()
        val pick = AppHarness.nextStarted(paper)!!
        val parts = AppHarness.start<PublishByPartitionDialog>(pick).get()
        // Two clicks, as the comment above explains: the first builds the picker and the second
        // shows it, so getLatestDialog returns it.
        repeat(2) { parts.selectPartitionTextView.performClick() }
        val picker = ShadowDialog.getLatestDialog()
        val wheel = viewsOf(picker.window!!.decorView, android.widget.NumberPicker::class.java).first()
        assertEquals(listOf("整张试卷", "一、选择题", "二、填空题"), wheel.displayedValues.toList())
        // the user turns the wheel to the second part
        android.widget.NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(wheel, 2, true)
        // Value 2 picks the third displayed entry, 二、填空题, and is set through NumberPicker's
        // private setValueInternal with notify true. 确定 then copies it into
        // selectPartitionTextView.
        AppHarness.clickText(picker.window!!.decorView, "确定")
        assertEquals("二、填空题", parts.selectPartitionTextView.text.toString())
        AppHarness.savePng(AppHarness.capture(parts), "teacher-publish-by-partition.png")
        parts.confirmButton.performClick()
        // The partition dialog's result goes back to paper under pick before the class list is
        // opened from paper.
        AppHarness.returnResult(paper, pick, parts)
        val publish = publishScreen(paper) { it.first() }
        layOut(publish.coursewareRecycleView)
        assertTrue(AppHarness.visibleTexts(publish.coursewareRecycleView).toString(),
            AppHarness.visibleTexts(publish.coursewareRecycleView).containsAll(listOf("(第一章 有理数)正数和负数 课时练习", "二、填空题")))
        publish.finish()

        // try it: an empty paper is refused; one right, one wrong and one left empty of three scores 33 %
        paper.footerSection.redoInfoLayout.performClick()
        var started: Intent? = null
        // The started intent is polled until one appears; started keeps it for returnResult below.
        AppHarness.idleUntil { started = AppHarness.nextStarted(paper); started != null }
        val trying = AppHarness.start<TestPaperPageActivity>(started!!).get()
        AppHarness.settle()
        // The last page holds the submit button, so question pages run from 0 to count - 2, as the
        // loop below uses.
        val count = trying.viewPager.adapter!!.count
        AppHarness.showPage(trying, count - 1).findViewById<View>(R.id.preview_submit_button).performClick()
        // Submitting before any option is chosen shows this toast instead of a confirmation.
        assertEquals("不能交白卷", ShadowToast.getTextOfLatestToast())
        // Taps option B on each question page that has one; firstOrNull skips pages without a B,
        // and those stay unanswered.
        for (i in 0 until count - 1) viewsOf(AppHarness.showPage(trying, i), OptionView::class.java)
            .firstOrNull { AppHarness.visibleTexts(it).contains("B") }?.performClick()
        AppHarness.showPage(trying, 1)
        AppHarness.savePng(AppHarness.capture(trying), "teacher-test-paper-option-chosen.png")
        AppHarness.showPage(trying, count - 1).findViewById<View>(R.id.preview_submit_button).performClick()
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // On failure the message includes the dialog text, the latest toast and the stored sheets.
        assertTrue("${shadowOf(confirm).message} ${ShadowToast.getTextOfLatestToast()} ${backend.state.get("teacher_material_answer_sheets")}",
            shadowOf(confirm).message.toString().contains("您还有 1 题没有完成"))
        // Confirming submits even with one question unanswered.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.idleUntil { trying.isFinishing }
        AppHarness.returnResult(paper, started!!, trying)
        val sheet = backend.state.getAsJsonArray("teacher_material_answer_sheets").single().asJsonObject
        // Only the two answered question ids are present; the third question has no key at all.
        assertEquals(mapOf("1741" to "B", "1743" to "B"), sheet.getAsJsonObject("answers").entrySet().associate { it.key to it.value.asString })
        // One right answer of three gives 1/3, so the shown score starts with 33.
        assertTrue(texts(paper).toString(), texts(paper).any { it.startsWith("33") })
        AppHarness.savePng(AppHarness.capture(paper), "teacher-test-paper-tried.png")
    }

    /** the teacher practises a follow-reading and a read-aloud text of the textbook; each is scored and uploaded. */
    @Test
    fun teacherPractisesFollowReadingAndReadAloudAndUploadsThem() {
        // Set before signing in, so every screen in the test is opened with it in place.
        AppHarness.speakingDevice()
        val textbook = textbook(materialTab())
        for ((name, sentence) in listOf("有理数 跟读" to "正数和负数统称有理数。", "有理数 朗读" to "整数和分数统称有理数。")) {
            // A one-sentence list at position p0, starting at 0.0 s and lasting 1.5 s with the
            // text's sentence. It is sent as the answer to the page's repeat_text_page.init call.
            val sentences = "[{\"position\": \"p0\", \"time\": 0.0, \"duration\": 1.5, \"content\": \"$sentence\"}]"
            AppHarness.clickText(textbook.window.decorView, name)
            val text = AppHarness.start<TeacherTaughtBaseActivity>(AppHarness.nextStarted(textbook)!!).get()
            AppHarness.pageLoaded(text.window.decorView)
            // Both the text screen and the testing screen make this call, so each is answered with
            // the same sentences.
            AppHarness.pageAnswers(text.window.decorView, "repeat_text_page.init", sentences)
            AppHarness.clickText(text.window.decorView, "自己试做")
            val intent = AppHarness.nextStarted(text)!!
            val testing = AppHarness.start<TeacherStudySpeakableTextActivity>(intent).get()
            AppHarness.pageLoaded(testing.window.decorView)
            AppHarness.pageAnswers(testing.window.decorView, "repeat_text_page.init", sentences)
            assertTrue(AppHarness.idleUntil { panel(testing) is IdleSpeakableView })
            panel(testing).evaluatorControlButton.performClick()
            // The two activity types differ in the button that starts recording and in the scored
            // view that ends it.
            if (testing is RepeatTextTestingActivity) {
                // the text's recording plays the sentence first; its playing is skipped
                assertTrue(AppHarness.idleUntil { panel(testing) is CoursewareEvaluatorPanel })
                panel(testing).evaluatorRightButton.performClick()
                assertTrue(AppHarness.idleUntil { panel(testing) is RecordEvaluatorPanel })
                AppHarness.record(testing, 8000, panel(testing).evaluatorControlButton) { it is ScoredSpeakableView }
            } else {
                AppHarness.record(testing, 8000, panel(testing).evaluatorLeftButton) { it is SpeakableScoreView }
            }
            assertTrue(panel(testing).evaluatorPrompt.text.toString(), panel(testing).evaluatorPrompt.text.startsWith("读得太棒了"))
            AppHarness.savePng(AppHarness.capture(testing), "teacher-practice-${testing.javaClass.simpleName}.png")
            panel(testing).evaluatorRightButton.performClick()
            // Waits up to 15 000 ms, longer than the other waits, until playback is shown and its
            // control button is enabled.
            assertTrue(AppHarness.idleUntil(15_000) { panel(testing) is EvaluatorPlaybackView && panel(testing).evaluatorControlButton.isEnabled })
            // the upload asks first: cancelled, nothing is sent; confirmed, the record is uploaded and shown on the text's screen
            panel(testing).evaluatorControlButton.performClick()
            AppHarness.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "取消")
            // After 取消, no POST under this courseware's speakable_texts path may have been sent.
            assertEquals(false, backend.requests.any { it.startsWith("POST /v3/teachers/speakable_texts/${testing.courseware.id}/") })
            panel(testing).evaluatorControlButton.performClick()
            val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            assertEquals("上传后可继续练习!", shadowOf(confirm).message.toString())
            confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(AppHarness.idleUntil { testing.isFinishing })
            // The testing screen's result goes back to text under intent, so text can show the new
            // record.
            AppHarness.returnResult(text, intent, testing)
            val record = backend.state.getAsJsonArray("study_speakable_records").map { it.asJsonObject }
                .single { it.get("courseware_id").asString == text.courseware.id.toString() }
            assertEquals(100.0, record.get("score").asDouble, 0.01)
            assertEquals(listOf("p0"), record.getAsJsonArray("entries").map { it.asJsonObject.get("origin_position").asString })
            // The part of audio_url after 18090 is the key into backend.uploads, and the bytes
            // stored there must not be empty.
            assertTrue(backend.uploads[record.get("audio_url").asString.substringAfter("18090")]!!.isNotEmpty())
            AppHarness.settle()
            AppHarness.savePng(AppHarness.capture(text), "teacher-practice-done-${text.javaClass.simpleName}.png")
            // The uploaded score of 100.0 appears on the text's screen as 100.0%.
            assertTrue(texts(text).toString(), texts(text).contains("100.0%"))
            text.finish()
        }
    }
}
