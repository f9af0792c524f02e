/*
 * Drives the student's homework screens end to end under Robolectric, against a backend the
 * harness starts before each test and stops after it. Each test signs in and opens the homework
 * tab through homeworkTab, loads a list tab with listTexts, and opens a homework with
 * openHomework. Follow-up screens are started by hand from the intent their parent launched, and
 * AppHarness.returnResult hands their result back. A WebView page is driven by pageLoaded and then
 * pageAnswers, which answers each bridge call only once because answeredCalls remembers the call
 * ids already answered. Assertions check the visible texts, dialogs and toasts as well as the
 * requests, state and uploads the backend recorded.
 */
package com.ll100.leaf

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.AppHarness.panel
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.IdleSpeakableView
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.student_workout.RepeatTextActivity
import com.ll100.leaf.ui.student_workout.RepeatTextTestingActivity
import com.ll100.leaf.ui.student_workout.SpeakableFinishedDialog
import com.ll100.leaf.ui.student_workout.SpeechTextActivity
import com.ll100.leaf.ui.student_workout.SpeechTextTestingActivity
import com.ll100.leaf.ui.common.speakable.SpeakableScoreView
import com.ll100.leaf.ui.student_workout.CoursewareFinishedDialog
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import com.ll100.leaf.ui.student_workout.ListenTextActivity
import com.ll100.leaf.ui.student_workout.ListenTextTestingActivity
import com.ll100.leaf.ui.student_workout.ReferenceActivity
import com.ll100.leaf.ui.student_workout.ReferenceTestingActivity
import com.ll100.leaf.ui.student_workout.HomeworkDetailDialog
import com.ll100.leaf.ui.student_workout.HomeworkListFragment
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.ui.student_workout.TestPaperFinishedDialog
import com.ll100.leaf.ui.student_workout.TestPaperRevisingActivity
import com.ll100.leaf.ui.common.testable.AttachmentsView2
import com.ll100.leaf.ui.common.testable.BlankInputView
import com.ll100.leaf.ui.common.testable.InputGroupLayout
import com.ll100.leaf.ui.common.testable.HighlightTextView
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.ReadingIconSpan
import com.zhihu.matisse.ui.MatisseActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.ll100.stub.StubBackend
import com.ll100.stub.TeacherHomeworkEndpoints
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** The student's homework tab: the lists, the test paper, revising, and the listening, reading and speaking homework. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StudentHomeworkTest {
    /**
     * Assigned in startBackend before every test. JUnit makes a new instance of the class for each
     * test, so each test gets its own field, read through its requests, state and uploads.
     */
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        // Runs before each test. Every helper and test below reads this backend's recorded
        // requests and JSON state.
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        // JUnit runs this after every test, including one that failed, so a failing test doesn't
        // leave the backend running for the next.
        backend.stop()
    }

    /**
     * Signs in, taps the homework item of the bottom navigation, and waits for the screen to
     * settle. It then returns the main activity with the homework container fragment. first throws
     * NoSuchElementException if no such fragment is attached.
     */
    private fun homeworkTab(): Pair<FragmentActivity, HomeworkContainerFragment> {
        val main = AppHarness.signIn("student1", "secret1") as FragmentActivity
        // The click goes to the menu item's own view inside the BottomNavigationView, looked up by
        // the item id, as a user's tap would.
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.student_homework).performClick()
        AppHarness.settle()
        val container = main.supportFragmentManager.fragments.first { it is HomeworkContainerFragment } as HomeworkContainerFragment
        return main to container
    }

    /** the homework names the list of tab [index] shows, once it has loaded */
    private fun listTexts(container: HomeworkContainerFragment, index: Int): List<String> {
        // Selecting the tab makes its list fragment load. The !! fails at once if the tab layout
        // has no tab at that index.
        container.tabLayout.getTabAt(index)!!.select()
        val list = container.recycleAdapter.fragments[index] as HomeworkListFragment
        // Waits for the refresh indicator to stop before reading. The settle afterwards lets the
        // adapter bind the rows the load returned.
        AppHarness.idleUntil { !list.swipeRefreshLayout.isRefreshing }
        AppHarness.settle()
        return allRows(list.recyclerView)
    }

    /** the texts of every row of a list, laid out at full length */
    private fun allRows(list: RecyclerView): List<String> {
        // The width of 720 px is exactly 360 dp at xhdpi, the test's configured screen. The height
        // allows up to 20000 px, far more than the 640 dp screen (1280 px). The RecyclerView
        // therefore lays out every row, not only those that would fit on screen, and visibleTexts
        // sees all of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        return AppHarness.visibleTexts(list)
    }

    /** clicks the row of a list that shows [text] */
    private fun clickRow(root: View, text: String) {
        // Searches depth first and returns the first TextView whose text equals the given text
        // exactly and that is shown. Hidden or off-screen copies are skipped.
        fun find(v: View): View? {
            if (v is TextView && v.text.toString() == text && v.isShown) return v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        // Fails the test with the missing text as its message when nothing matches, rather than
        // with a null pointer.
        var row = find(root) ?: throw AssertionError("no row shows $text")
        // Climbs from the matched text to the row, the direct child of the RecyclerView, because
        // the row holds the click listener. The text must therefore sit inside a RecyclerView.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        AppHarness.settle()
    }

    /**
     * Loads the list of the tab first so the card exists. It clicks the card, then starts by hand
     * the activity the main activity asked for and returns it.
     */
    private fun openHomework(main: Activity, container: HomeworkContainerFragment, tab: Int, name: String): Activity {
        listTexts(container, tab)
        clickRow((container.recycleAdapter.fragments[tab] as HomeworkListFragment).recyclerView, name)
        var next: android.content.Intent? = null
        // Robolectric records the intents an activity starts instead of launching them. The loop
        // polls until main has started one, which is then launched through AppHarness.start.
        AppHarness.idleUntil { next = AppHarness.nextStarted(main); next != null }
        return AppHarness.start<Activity>(next!!).get().also { AppHarness.settle() }
    }

    /**
     * Collects every view of the given type in pre-order, the root included. Unlike find in
     * clickRow, it also keeps views that aren't shown.
     */
    private fun <T : View> viewsOf(root: View, type: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) out += type.cast(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** the bridge calls of the page that the test has answered */
    private val answeredCalls = HashSet<String>()

    /**
     * Builds the message for failed assertions: the texts on screen, the texts of the latest
     * dialog (null if none has been shown), and the latest toast.
     */
    private fun state(activity: Activity) = "screen: " + AppHarness.visibleTexts(activity.window.decorView) +
        " dialog: " + ShadowDialog.getLatestDialog()?.let { AppHarness.visibleTexts(it.window!!.decorView) } + " toast: " + ShadowToast.getTextOfLatestToast()

    /** The page in the activity's WebView finishes loading, as a WebView with a renderer would report it. */
    private fun pageLoaded(activity: Activity) {
        val view = activity.window.decorView.findViewById<android.webkit.WebView>(R.id.js_bridge_view_webview)
        val web = shadowOf(view)
        // Waits until the activity has asked its WebView to load a URL. On failure, the message
        // carries the screen state.
        assertTrue(state(activity), AppHarness.idleUntil { web.lastLoadedUrl != null })
        // Calls the WebView client's callbacks in the order a real load reports them, started and
        // then finished, both with the URL the app loaded.
        web.webViewClient.onPageStarted(view, web.lastLoadedUrl, null)
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        AppHarness.settle(200)
    }

    /**
     * Stands in for the page's JavaScript, which Robolectric doesn't run: the page answers the app's latest call to one
     * of its handlers with [answer], through the bridge's JavaScript interface that the app registered on its WebView,
     * as the page's bridge script would.
     */
    private fun pageAnswers(activity: Activity, answer: String = "{}") {
        val web = shadowOf(activity.window.decorView.findViewById<android.webkit.WebView>(R.id.js_bridge_view_webview))
        var id: String? = null
        // Takes the last id of the form app_<digits>_<digits> in the most recently evaluated
        // script, and waits until that id hasn't been answered yet. For example, if the script
        // holds app_1_5 and app_1_6 and app_1_5 was answered before, app_1_6 is taken.
        assertTrue(state(activity) + web.lastEvaluatedJavascript, AppHarness.idleUntil { id = Regex("app_\\d+_\\d+").findAll(web.lastEvaluatedJavascript ?: "").lastOrNull()?.value; id != null && id !in answeredCalls })
        // Recorded before the answer is sent, so the next pageAnswers in the same test skips this
        // call.
        answeredCalls += id!!
        // Fetches the object the app registered as a JavaScript interface on the WebView under
        // that name. It then calls its one-string send method by reflection; setting isAccessible
        // lets the call go through even if the method isn't public.
        val bridge = web.getJavascriptInterface("__lzyzsdJsBridgeNative")
        bridge.javaClass.getMethod("send", String::class.java).apply { isAccessible = true }
            .invoke(bridge, org.json.JSONObject().put("responseId", id).put("responseData", answer).toString())
        AppHarness.settle(200)
    }

    @Test
    fun browseTheTabsFilterBySubjectSeeTheBadgeAndACardsDetail() {
        // Every list below is read from this one container, and the badge from the main activity's
        // bottom navigation.
        val (main, container) = homeworkTab()
        val unfinished = listTexts(container, 0)
        assertTrue(unfinished.toString(), unfinished.containsAll(listOf("正数和负数 单元测验", "Unit 1 听力", "Unit 1 朗读")))
        // nor those she has handed in, the teacher's paper among them
        assertFalse(unfinished.contains("有理数 课时练习") || unfinished.contains("第一章 单元测试"))
        // the unfinished homework (1 test paper + 4 English) and the one to revise make the badge of the homework tab
        val badge = main.findViewById<BottomNavigationView>(R.id.main_tab).getBadge(R.id.student_homework)
        assertEquals(6, badge?.number)
        // The second tab's title is compared exactly, trailing space included.
        assertEquals("待订正 ", container.tabLayout.getTabAt(1)!!.text.toString())
        val unrevised = listTexts(container, 1)
        // The label 待订正 appears on cards in the all tab (asserted below) but not on the cards of
        // the tab to revise.
        assertTrue(unrevised.toString(), unrevised.contains("有理数的加法 小测") && unrevised.contains("待订正").not())
        assertFalse(unrevised.contains("正数和负数 单元测验"))
        val all = listTexts(container, 2)
        assertTrue(all.toString(), all.containsAll(listOf("有理数 课时练习", "有理数的加法 小测", "Unit 1 跟读", "待订正")))
        val cards = (container.recycleAdapter.fragments[2] as HomeworkListFragment).recyclerView
        // Reads the date text of each card laid out by the last listTexts. Their order must be 11,
        // 10, 9, 8, 1, the order the message names.
        assertEquals("newest published first", listOf("11", "10", "9", "8", "1"),
            (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.date_text_view).text.toString() })

        // a card's homework opens its screen, whose detail link shows the homework's detail dialog
        val paper = openHomework(main, container, 1, "有理数的加法 小测") as TestPaperActivity
        // Tapping the header's detail text opens the HomeworkDetailDialog. The cast fails if the
        // latest dialog is another kind.
        paper.headerView.detailShowTextView.performClick()
        AppHarness.settle()
        val dialog = ShadowDialog.getLatestDialog() as HomeworkDetailDialog
        val texts = AppHarness.visibleTexts(dialog.window!!.decorView)
        assertTrue(texts.toString(), texts.any { it.contains("李老师") } && texts.any { it.contains("七年级(1)班") })
        // Closing the paper and settling puts the main activity back in front before the subject
        // filter is used.
        paper.finish()
        AppHarness.settle()

        // filter by subject: the popup lists 全部 and the student's subjects
        fun filter(subject: String): List<String> {
            container.subjectFilter.performClick()
            AppHarness.settle()
            // The popup is the latest PopupWindow the Robolectric application shadow recorded.
            val popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
            val subjects = popup.contentView.findViewById<RecyclerView>(R.id.recycler)
            // The popup's list is measured and laid out here so its rows exist and clickRow can
            // find the subject's text.
            subjects.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
            subjects.layout(0, 0, subjects.measuredWidth, subjects.measuredHeight)
            assertTrue(AppHarness.visibleTexts(subjects).toString(), AppHarness.visibleTexts(subjects).containsAll(listOf("全部", "数学", "英语")))
            clickRow(subjects, subject)
            return listTexts(container, 2)
        }
        // The all tab is shown before the first filter. filter then reloads and reads it again
        // after each choice.
        listTexts(container, 2)
        val english = filter("英语")
        assertTrue(english.toString(), english.contains("Unit 1 阅读") && english.contains("备注: 读三遍") && !english.contains("有理数 课时练习"))
        // The filtered list comes from the paginated endpoint, as the recorded request shows.
        assertTrue(backend.requests.any { it.startsWith("GET /v3/students/workathoner_infos_pagination") })
        // the cards reused for the math homework show their own remarks, not the English one's
        val math = filter("数学")
        assertTrue(math.toString(), math.containsAll(listOf("有理数 课时练习", "备注: 周五前完成")) && !math.contains("备注: 读三遍"))

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // the list's animations end
        // The screenshot is taken after the list's animations end, so it shows the rows at rest.
        AppHarness.savePng(AppHarness.capture(main), "student-homework-list.png")

        // twelve homeworks: the next page, which the list asks for at its foot, follows its last card in date order
        AppHarness.publishCopies(backend, 12, 7, 6, 5, 4, 3, 2)
        filter("全部")
        // Lays out the whole list, then reads the date text of each card. mapNotNull skips any row
        // without a date view.
        fun days() = allRows(cards).let { (0 until cards.childCount).mapNotNull { cards.getChildAt(it).findViewById<TextView>(R.id.date_text_view)?.text?.toString() } }
        // Waits until at least twelve dates show, meaning the list asked for and received the next
        // page when its foot was laid out.
        AppHarness.idleUntil { days().size >= 12 }
        AppHarness.settle()
        // Exact equality fails on a card repeated at the page boundary, on a gap, and on any card
        // out of date order.
        assertEquals("no card twice, none left out", (12 downTo 1).map { "$it" }, days())
    }

    /**
     * The read-aloud icon of a question on [page] (if it has one): a tap speaks the question, a tap while it speaks
     * stops it, and a question spoken to its end stops too.
     */
    private fun readQuestionAloud(page: View) {
        // Takes the first HighlightTextView whose text is Spanned and carries a ReadingIconSpan,
        // with that span. It returns at once when the page has none, so pages without the icon are
        // skipped.
        val (text, icon) = viewsOf(page, HighlightTextView::class.java).firstNotNullOfOrNull { v ->
            (v.text as? android.text.Spanned)?.getSpans(0, v.text.length, ReadingIconSpan::class.java)?.firstOrNull()?.let { v to it } } ?: return
        val speaking = 100 // the tag the icon gives its text while the question is spoken
        // Clicks in sequence: the first sets the speaking tag, the second clears it to 0, the
        // third sets it again, and the looper time below lets the speech end, which clears it.
        icon.onClick(text)
        AppHarness.settle()
        assertEquals(speaking, text.tag)
        icon.onClick(text)
        AppHarness.settle()
        assertEquals(0, text.tag)
        icon.onClick(text)
        AppHarness.settle()
        assertEquals(speaking, text.tag)
        // Ten seconds of main-looper time lets the spoken question reach its end without another
        // tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        assertEquals(0, text.tag)
    }

    @Test
    fun doATestPaperAndSubmitIt() {
        val (main, container) = homeworkTab()
        var paper = openHomework(main, container, 0, "正数和负数 单元测验") as TestPaperActivity
        // The start button is enabled only once the paper has loaded, so the click below isn't
        // lost.
        AppHarness.idleUntil { paper.startSection.startButton.isEnabled }
        assertEquals("开始", paper.startSection.startButton.text.toString())
        // a paper never started shows no grading notice
        assertFalse(state(paper), AppHarness.visibleTexts(paper.window.decorView).any { it.startsWith("试卷正在批改中") })
        paper.startSection.startButton.performClick()
        var started: android.content.Intent? = null
        AppHarness.idleUntil { started = AppHarness.nextStarted(paper); started != null }
        var testing = AppHarness.start<TestPaperPageActivity>(started!!).get()
        AppHarness.settle()
        // Starting the paper asks the backend for an answer sheet for homework 1301.
        assertTrue(backend.requests.contains("POST /v3/students/homeworks/1301/answer_sheets/start"))
        // The last page of the pager is the preview page with the submit button. The answer loop
        // below covers the pages before it.
        val pages = testing.viewPager.adapter!!.count
        // submitting a blank paper is refused
        AppHarness.showPage(testing, pages - 1).findViewById<View>(R.id.preview_submit_button).performClick()
        AppHarness.settle()
        assertEquals("不能交白卷", ShadowToast.getTextOfLatestToast())
        // the choice is answered right (B), the fill-in wrong (-5 for 5), the drawing with a photo from the picker
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        for (position in 0 until pages - 1) {
            val page = AppHarness.showPage(testing, position)
            readQuestionAloud(page)
            // Tries the option showing B on every page. The ?. skips pages without such an option.
            viewsOf(page, OptionView::class.java).firstOrNull { v -> AppHarness.visibleTexts(v).contains("B") }?.performClick()
            // Tapping the blank group opens a BlankInputView. single fails unless exactly one is
            // on the page, and -5 is typed into its first field.
            viewsOf(page, InputGroupLayout::class.java).firstOrNull()?.let { blank ->
                blank.performClick()
                AppHarness.settle()
                viewsOf(page, BlankInputView::class.java).single().editTexts.first().setText("-5")
            }
            // Pages without an attachments view end the loop pass here, so the picker steps run
            // only on the drawing question.
            val photos = viewsOf(page, AttachmentsView2::class.java).firstOrNull()?.attachmentsRecycleView ?: continue
            // Laid out at 720 px wide so the cells exist. The last cell is the one that opens the
            // picker.
            photos.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST))
            photos.layout(0, 0, photos.measuredWidth, photos.measuredHeight)
            photos.getChildAt(photos.childCount - 1).findViewById<View>(R.id.pic_iv).performClick()
            var picker: android.content.Intent? = null
            AppHarness.idleUntil { picker = AppHarness.nextStarted(testing); picker != null }
            // The tap must start the picker activity, checked by its class name.
            assertEquals(MatisseActivity::class.java.name, picker!!.component!!.className)
            // the picker hands back the picture the user took
            val picture = java.io.File(testing.filesDir, "axis.png")
            // A PNG screenshot of the page, saved through the harness, becomes the picture's bytes
            // in the app's files directory.
            picture.writeBytes(AppHarness.savePng(AppHarness.capture(testing), "student-homework-test-paper-page.png").readBytes())
            // Delivers RESULT_OK with the picture's content Uri, built through the app's file
            // provider authority, under the picker's result extra, as the picker would return it.
            shadowOf(testing).receiveResult(picker, Activity.RESULT_OK, android.content.Intent().putParcelableArrayListExtra(
                "com.zhihu.matisse.extra_result_selection",
                arrayListOf(androidx.core.content.FileProvider.getUriForFile(testing, testing.getString(R.string.file_provider), picture))))
            AppHarness.settle()
        }
        // the answers of the pages left behind were saved on the answer sheet as a draft (tape), the photo too
        AppHarness.settle()
        // Takes the last answer sheet the backend holds for homework 1301. Answers are keyed by
        // question input id as strings.
        val draft = backend.state.getAsJsonArray("answer_sheets").map { it.asJsonObject }.last { it.get("homework_id").asLong == 1301L }
        assertEquals("B", draft.getAsJsonObject("answers").get("1340").asString)
        assertEquals("-5", draft.getAsJsonObject("answers").get("1341").asString)
        // The sheet has no submitted_at yet, so it is still a draft.
        assertFalse(draft.has("submitted_at"))
        // left with 退出 and opened again from her list, the paper goes on with the answers she saved
        testing.onBackPressed()
        AppHarness.settle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHarness.idleUntil { testing.isFinishing })
        paper.finish()
        // The list screen is closed and reopened, so the restored answers can only come from the
        // saved sheet.
        paper = openHomework(main, container, 0, "正数和负数 单元测验") as TestPaperActivity
        AppHarness.idleUntil { paper.startSection.startButton.isEnabled }
        paper.startSection.startButton.performClick()
        AppHarness.idleUntil { started = AppHarness.nextStarted(paper); started != null }
        testing = AppHarness.start<TestPaperPageActivity>(started!!).get()
        AppHarness.settle()
        // The fill-in question sits on the third page, which shows the -5 typed before.
        assertTrue(AppHarness.visibleTexts(AppHarness.showPage(testing, 2)).contains("-5"))
        // The preview page counts no question left unanswered.
        assertTrue(AppHarness.visibleTexts(AppHarness.showPage(testing, pages - 1)).contains("您还有  0 题  未完成"))
        AppHarness.showPage(testing, pages - 1).findViewById<View>(R.id.preview_submit_button).performClick()
        AppHarness.idleUntil { testing.isFinishing }
        // The submit request names the sheet by a numeric id.
        assertTrue(backend.requests.any { it.matches(Regex("POST /v3/students/homeworks/1301/answer_sheets/\\d+/submit")) })
        // handed in, the answers are the sheet's scored inputs, the photo among them
        val photo = draft.getAsJsonArray("answer_inputs").map { it.asJsonObject }.single { it.get("question_input_id").asLong == 1342L }
            .getAsJsonArray("attachments").single().asJsonObject.get("file_url").asString
        assertTrue(backend.uploads[photo]!!.isNotEmpty())
        // Hands the finished testing activity's result back to the paper screen, which then shows
        // the result dialog.
        AppHarness.returnResult(paper, started!!, testing)
        // the result dialog shows the score the backend gave: its 10 of the 30 points
        val finished = ShadowDialog.getLatestDialog() as TestPaperFinishedDialog
        // 10 of the 30 points is 10 / 30 × 100 = 33.333…, so the text must begin with 正确率 and
        // contain 33.33.
        assertTrue(finished.scoreText.text.toString(), finished.scoreText.text.toString().let { it.startsWith("正确率") && it.contains("33.33") })
        assertTrue(AppHarness.visibleTexts(finished.window!!.decorView).toString(), AppHarness.visibleTexts(finished.window!!.decorView).any { it.contains("1 道错题") })
        AppHarness.savePng(AppHarness.capture(paper), "student-homework-test-paper.png")
        val stored = backend.state.getAsJsonArray("homework_papers").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1301L }
        assertTrue(stored.has("finished_at"))
        assertEquals("10", stored.get("score").asString)
        // back on the list the homework has left 未完成 for 待订正
        finished.dismiss()
        paper.finish()
        AppHarness.settle()
        // Every list is told to refresh, so the lists read below reflect the submitted paper.
        container.recycleAdapter.fragments.forEach { it.startRefresh() }
        assertFalse(listTexts(container, 0).contains("正数和负数 单元测验"))
        assertTrue(listTexts(container, 1).contains("正数和负数 单元测验"))
    }

    @Test
    fun reviseTheWrongAnswerOfAHomework() {
        val (main, container) = homeworkTab()
        val paper = openHomework(main, container, 1, "有理数的加法 小测") as TestPaperActivity
        // The revision view becomes visible only once the paper has loaded and has answers to
        // revise.
        AppHarness.idleUntil { paper.revisionView.visibility == View.VISIBLE }
        /** The revising round that [from] opens, and its page that holds a view of [type]. */
        fun round(from: android.app.Activity, type: Class<out View>): Pair<TestPaperRevisingActivity, View> {
            var started: android.content.Intent? = null
            AppHarness.idleUntil { started = AppHarness.nextStarted(from); started != null }
            val revising = AppHarness.start<TestPaperRevisingActivity>(started!!).get()
            AppHarness.settle()
            return revising to (0 until revising.viewPager.adapter!!.count).asSequence().map { AppHarness.showPage(revising, it) }
                .first { viewsOf(it, type).isNotEmpty() }
        }
        paper.revisionView.performClick()
        val (revising, page) = round(paper, OptionView::class.java)
        // the first round shows the first question answered wrong, (-3) + 2, on its last page with the submit button
        assertEquals(listOf(1333L), revising.presenter.pages.flatMap { it.entries }.mapNotNull { it.questionId })
        // a round with nothing answered is refused
        revising.findViewById<TextView>(R.id.toolbar_menu2).performClick()
        AppHarness.settle()
        assertTrue(AppHarness.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains("不能交白卷"))
        ShadowDialog.getLatestDialog().dismiss()
        // Choosing A answers the first round's question right.
        viewsOf(page, OptionView::class.java).first { AppHarness.visibleTexts(it).contains("A") }.performClick()
        AppHarness.settle()
        revising.findViewById<TextView>(R.id.toolbar_menu2).performClick()
        // Waits for the backend to record the first revise request before reading the result
        // dialog.
        AppHarness.idleUntil { backend.requests.any { it.endsWith("/revise") } }
        AppHarness.settle()
        // revised right, the next round holds the fill-in (-4) + (-6), answered in its blank
        AppHarness.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "下一题")
        val (fillIn, blankPage) = round(revising, InputGroupLayout::class.java)
        assertEquals(listOf(1334L), fillIn.presenter.pages.flatMap { it.entries }.mapNotNull { it.questionId })
        viewsOf(blankPage, InputGroupLayout::class.java).single().performClick()
        AppHarness.settle()
        // -10 is the sum (-4) + (-6), so this blank is revised right.
        viewsOf(blankPage, BlankInputView::class.java).single().editTexts.first().setText("-10")
        AppHarness.savePng(AppHarness.capture(fillIn), "student-homework-fill-in.png")
        fillIn.findViewById<TextView>(R.id.toolbar_menu2).performClick()
        // The second submit makes the second revise request, and the count of exactly two shows no
        // round was sent twice.
        AppHarness.idleUntil { backend.requests.count { it.endsWith("/revise") } == 2 }
        AppHarness.settle()
        val stored = backend.state.getAsJsonArray("homework_papers").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1302L }
        // After both rounds the paper has nothing left to revise and is marked revised.
        assertEquals(0, stored.get("unrevised_count").asInt)
        assertEquals(true, stored.get("revised").asBoolean)
        val sheet = backend.state.getAsJsonArray("answer_sheets").map { it.asJsonObject }.single { it.get("id").asLong == 1370L }
        // The revised answer is stored on sheet 1370, under question input 1344.
        assertEquals("-10", sheet.getAsJsonObject("revised").get("1344").asString)
        fillIn.finish()
        paper.finish()
        AppHarness.settle()
        container.recycleAdapter.fragments.forEach { it.startRefresh() }
        // After refresh, the revised homework is gone from the 待订正 tab.
        assertFalse(listTexts(container, 1).contains("有理数的加法 小测"))
    }

    @Test
    fun listenToTheTextAndSubmit() {
        // The English homework screens below need this membership.
        backend.grantMembership(1, "english")
        // the recording plays 3 seconds on the device's media player
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val (main, container) = homeworkTab()
        val listen = openHomework(main, container, 0, "Unit 1 听力") as ListenTextActivity
        pageLoaded(listen)
        // The default answer {} completes the page's first bridge call.
        pageAnswers(listen)
        // Loading the listening homework requests its text by id.
        assertTrue(backend.requests.contains("GET /v3/students/listen_texts/lt1311"))
        assertEquals("未完成", listen.headerView.statusTextView.text.toString())
        listen.textableFooterLayout.startButton.performClick()
        var started: android.content.Intent? = null
        AppHarness.idleUntil { started = AppHarness.nextStarted(listen); started != null }
        val testing = AppHarness.start<ListenTextTestingActivity>(started!!).get()
        AppHarness.settle()
        pageLoaded(testing)
        pageAnswers(testing)
        assertEquals("Unit 1 听力", testing.coursewareNameTextView.text.toString())
        // the button plays the text; a tap while it plays pauses it, and submitting is only offered once it has ended
        testing.textAudioPanel.controlButton.performClick()
        // The prompt offers pausing once playback is running, and the button must be enabled again
        // before the next tap.
        AppHarness.idleUntil { testing.textAudioPanel.monitorPromptText.text.toString() == "点击按钮暂停播放" && testing.textAudioPanel.controlButton.isEnabled }
        AppHarness.savePng(AppHarness.capture(testing), "student-homework-listening.png")
        // Four seconds of looper time passes the 3000 ms the media player reports, so playback
        // ends.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        AppHarness.settle()
        // Nothing has been submitted yet: the record is sent only on the tap after playback has
        // ended.
        assertFalse(backend.requests.any { it.endsWith("/listen_text_records") })
        testing.textAudioPanel.controlButton.performClick()
        AppHarness.idleUntil { testing.isFinishing }
        val paper = backend.state.getAsJsonArray("homework_papers").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1311L }
        assertTrue(paper.has("finished_at"))
        val record = backend.state.getAsJsonArray("homework_records").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1311L }
        // The stored played time is 3.0 seconds, within 0.01, matching the 3000 ms duration.
        assertEquals(3.0, record.get("played_time").asDouble, 0.01)
        // back on the homework, the finished dialog names it, and the homework is done
        AppHarness.returnResult(listen, started!!, testing)
        val done = ShadowDialog.getLatestDialog() as CoursewareFinishedDialog
        assertEquals("Unit 1 听力", done.nameText.text.toString())
        done.cancelButton.performClick()
        // The status reads 完成 once the homework is reloaded, and the reloaded page makes a new
        // bridge call, answered next.
        AppHarness.idleUntil { listen.headerView.statusTextView.text.toString() == "完成" }
        pageAnswers(listen)
        listen.finish()
        // the homework tab counts one unfinished homework less
        container.recycleAdapter.fragments.forEach { it.startRefresh() }
        listTexts(container, 0)
        // The badge drops from 6 to 5.
        assertEquals(5, main.findViewById<BottomNavigationView>(R.id.main_tab).getBadge(R.id.student_homework)?.number)
    }

    @Test
    fun readTheReferenceAndSubmit() {
        backend.grantMembership(1, "english")
        val (main, container) = homeworkTab()
        val reference = openHomework(main, container, 0, "Unit 1 阅读") as ReferenceActivity
        pageLoaded(reference)
        pageAnswers(reference)
        assertEquals("未完成", reference.headerView.statusTextView.text.toString())
        reference.textableFooterLayout.startButton.performClick()
        var started: android.content.Intent? = null
        AppHarness.idleUntil { started = AppHarness.nextStarted(reference); started != null }
        val testing = AppHarness.start<ReferenceTestingActivity>(started!!).get()
        AppHarness.settle()
        pageLoaded(testing)
        pageAnswers(testing)
        assertEquals("Unit 1 阅读", testing.coursewareNameTextView.text.toString())
        // spentTime is set once the reading screen starts counting time. The submit below waits
        // for that.
        AppHarness.idleUntil { testing.spentTime != null }
        AppHarness.savePng(AppHarness.capture(testing), "student-homework-reference.png")
        // the submit asks first; cancelling sends nothing
        testing.referenceSubmitPanel.submitButton.performClick()
        AppHarness.settle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHarness.settle()
        assertFalse(backend.requests.any { it.endsWith("/reference_records") })
        testing.referenceSubmitPanel.submitButton.performClick()
        AppHarness.settle()
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("是否提交作业？", shadowOf(confirm).message.toString())
        // Confirming sends the reference record and closes the testing screen.
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppHarness.idleUntil { testing.isFinishing }
        assertTrue(backend.requests.contains("POST /v3/students/homeworks/1312/reference_records"))
        val paper = backend.state.getAsJsonArray("homework_papers").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1312L }
        assertTrue(paper.has("finished_at"))
        AppHarness.returnResult(reference, started!!, testing)
        val done = ShadowDialog.getLatestDialog() as CoursewareFinishedDialog
        assertEquals("Unit 1 阅读", done.nameText.text.toString())
        done.cancelButton.performClick()
        AppHarness.idleUntil { reference.headerView.statusTextView.text.toString() == "完成" }
        pageAnswers(reference)
        reference.finish()
        container.recycleAdapter.fragments.forEach { it.startRefresh() }
        listTexts(container, 0)
        // As with listening, one unfinished homework fewer leaves the badge at 5.
        assertEquals(5, main.findViewById<BottomNavigationView>(R.id.main_tab).getBadge(R.id.student_homework)?.number)
    }

    /** the sentences the follow-reading page finds in the text, with their place in the recording, as its script answers them */
    private val sentences = "[{\"position\": \"s1\", \"time\": 0.0, \"duration\": 1.5, \"content\": \"Good morning, Alice!\"}," +
        " {\"position\": \"s2\", \"time\": 1.5, \"duration\": 1.5, \"content\": \"How are you?\"}]"

    /** the current sentence: its playing is skipped, it is read for a while into the microphone at [amplitude], and scored */
    private fun readSentence(activity: AbstractSpeakableActivity, amplitude: Int) {
        // While the sentence is still being played, its playback is skipped first, and the wait
        // lasts until the recording panel is shown.
        if (panel(activity) is CoursewareEvaluatorPanel) {
            assertEquals("跳过播放", panel(activity).evaluatorRightButton.text.toString())
            panel(activity).evaluatorRightButton.performClick()
            AppHarness.idleUntil { panel(activity) is RecordEvaluatorPanel }
        }
        assertEquals("点击话筒开始跟读录音", panel(activity).evaluatorPrompt.text.toString())
        // Records through the control button at the given amplitude, until the panel shows a
        // scored sentence.
        AppHarness.record(activity, amplitude, panel(activity).evaluatorControlButton) { it is ScoredSpeakableView }
    }

    /** the scored reading of [testing] is joined, uploaded after the confirmation, and its result closed */
    private fun uploadReading(testing: AbstractSpeakableActivity, text: String) {
        // The right button leads to the joined recording. Joining can take a while, so the wait
        // allows 15000 ms, and the control button must also be enabled.
        panel(testing).evaluatorRightButton.performClick()
        assertTrue(AppHarness.idleUntil(15_000) { panel(testing) is EvaluatorPlaybackView && panel(testing).evaluatorControlButton.isEnabled })
        panel(testing).evaluatorControlButton.performClick()
        AppHarness.settle()
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The upload asks first, warning that it can't be changed afterwards.
        assertEquals("上传后无法再次修改!", shadowOf(confirm).message.toString())
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the finished dialog, then answers the page's call with the text, as its script
        // would after the upload.
        assertTrue(AppHarness.idleUntil { ShadowDialog.getLatestDialog() is SpeakableFinishedDialog })
        pageAnswers(testing, text)
    }

    @Test
    fun followReadEachSentenceScoredAndUploadTheRecordings() {
        backend.grantMembership(1, "english")
        // Sets up the harness's speaking device before the scored screens are opened.
        AppHarness.speakingDevice()
        val (main, container) = homeworkTab()
        val repeat = openHomework(main, container, 0, "Unit 1 跟读") as RepeatTextActivity
        pageLoaded(repeat)
        pageAnswers(repeat, sentences)
        repeat.textableFooterLayout.startButton.performClick()
        var started: android.content.Intent? = null
        AppHarness.idleUntil { started = AppHarness.nextStarted(repeat); started != null }
        val testing = AppHarness.start<RepeatTextTestingActivity>(started!!).get()
        pageLoaded(testing)
        pageAnswers(testing, sentences)
        assertTrue(AppHarness.idleUntil { panel(testing) is IdleSpeakableView })
        // Before anything plays, the counter shows the first of two sentences.
        assertEquals("1/2", panel(testing).evaluatorCount.text.toString())
        // the text's recording loads and the first sentence plays
        panel(testing).evaluatorControlButton.performClick()
        assertTrue(AppHarness.idleUntil { panel(testing) is CoursewareEvaluatorPanel })
        // read in silence, the sentence fails; read again aloud, it passes
        readSentence(testing, 0)
        assertTrue(panel(testing).evaluatorPrompt.text.toString(), panel(testing).evaluatorPrompt.text.startsWith("此句跟读不合格"))
        assertEquals("重读本句", panel(testing).evaluatorLeftButton.text.toString())
        // The left button, 重读本句, sends the failed sentence back to be read again.
        panel(testing).evaluatorLeftButton.performClick()
        readSentence(testing, 8000)
        assertTrue(panel(testing).evaluatorPrompt.text.toString(), panel(testing).evaluatorPrompt.text.startsWith("读得太棒了"))
        AppHarness.savePng(AppHarness.capture(testing), "student-homework-follow-reading.png")
        // The right button moves on to the second sentence, and the counter becomes 2/2.
        panel(testing).evaluatorRightButton.performClick()
        assertTrue(AppHarness.idleUntil { panel(testing) is CoursewareEvaluatorPanel })
        assertEquals("2/2", panel(testing).evaluatorCount.text.toString())
        readSentence(testing, 8000)
        // On the last sentence the right button reads 预览成绩 instead of moving on.
        assertEquals("预览成绩", panel(testing).evaluatorRightButton.text.toString())
        // the recordings are joined for the upload, which asks first
        uploadReading(testing, sentences)
        // the record the backend made of the scored sentences, with the recording uploaded, on the paper her teacher's 听录音 reads
        val record = backend.state.getAsJsonArray("speakable_records").map { it.asJsonObject }
            .single { it.get("homework_paper_id") == TeacherHomeworkEndpoints.papersOf(backend, 1313).single().get("id") }
        // One entry per sentence, in reading order, keyed by each sentence's position.
        assertEquals(listOf("s1", "s2"), record.getAsJsonArray("entries").map { it.asJsonObject.get("origin_position").asString })
        // With both sentences passed, the record scores 100.0, within 0.01.
        assertEquals(100.0, record.get("score").asDouble, 0.01)
        assertTrue(backend.uploads[record.get("raw_audio_url").asString.substringAfter("18090")]!!.isNotEmpty())
        val finished = ShadowDialog.getLatestDialog() as SpeakableFinishedDialog
        assertEquals("Unit 1 跟读", finished.nameText.text.toString())
        assertTrue(finished.scoreText.text.toString(), finished.scoreText.text.toString().isNotBlank())
        AppHarness.savePng(AppHarness.capture(testing), "student-homework-follow-reading-result.png")
        finished.cancelButton.performClick()
        AppHarness.idleUntil { testing.isFinishing }
        // back on the homework, the submitted record is read back
        AppHarness.returnResult(repeat, started!!, testing)
        assertTrue(AppHarness.idleUntil { backend.requests.contains("GET /v3/students/homeworks/1313/speakable_records/submitted") })
        pageAnswers(repeat, sentences)
        // The start footer is hidden once the record is submitted.
        assertEquals(View.GONE, repeat.textableFooterLayout.visibility)
        assertTrue(backend.state.getAsJsonArray("homework_papers").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1313L }.has("finished_at"))
    }

    /** the read-aloud screen [testing] records its one sentence from the microphone at [amplitude] for a while, and scores it */
    private fun readAloud(testing: SpeechTextTestingActivity, amplitude: Int) {
        // From the idle view the control button starts a recording. From a score view the left
        // button starts it again.
        val start = if (panel(testing) is IdleSpeakableView) panel(testing).evaluatorControlButton else panel(testing).evaluatorLeftButton
        AppHarness.record(testing, amplitude, start) { it is SpeakableScoreView }
    }

    /** opens the read-aloud screen that [speech] started, its page loaded */
    private fun readAloudScreen(speech: Activity, text: String): Pair<android.content.Intent, SpeechTextTestingActivity> {
        // Waits for the intent speech started, launches the read-aloud screen, completes its page
        // load and first bridge call, and waits for the idle view.
        var started: android.content.Intent? = null
        AppHarness.idleUntil { started = AppHarness.nextStarted(speech); started != null }
        val testing = AppHarness.start<SpeechTextTestingActivity>(started!!).get()
        pageLoaded(testing)
        pageAnswers(testing, text)
        assertTrue(AppHarness.idleUntil { panel(testing) is IdleSpeakableView })
        return started!! to testing
    }

    @Test
    fun readAloudScoredThenRedo() {
        backend.grantMembership(1, "english")
        AppHarness.speakingDevice()
        // One sentence of 2 seconds, used for the page's answer on every screen of this test.
        val text = "[{\"position\": \"s1\", \"time\": 0.0, \"duration\": 2.0, \"content\": \"I am fine, thank you.\"}]"
        val (main, container) = homeworkTab()
        val speech = openHomework(main, container, 0, "Unit 1 朗读") as SpeechTextActivity
        pageLoaded(speech)
        pageAnswers(speech, text)
        // Before the homework is finished, no redo is offered.
        assertEquals(View.GONE, speech.redoSection.visibility)
        speech.textableFooterLayout.startButton.performClick()
        val (started, first) = readAloudScreen(speech, text)
        // a recording that the microphone gave no sound is too short to score (the engine's 53001): it scores 0 and fails;
        // read again aloud it passes
        org.robolectric.shadows.ShadowAudioRecord.setSource(object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
            // Each read hands back 0 samples after a 10 ms pause, so the recording stays silent
            // for as long as it runs.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) = 0.also { Thread.sleep(10) }
        })
        panel(first).evaluatorControlButton.performClick()
        // The control button starts recording. The right button then stops it and sends it to be
        // scored, which may take up to 15000 ms.
        assertTrue(AppHarness.idleUntil { panel(first) is com.ll100.leaf.ui.common.speakable.RecordingSpeakableView })
        panel(first).evaluatorRightButton.performClick()
        assertTrue(AppHarness.idleUntil(15_000) { panel(first) is SpeakableScoreView })
        assertTrue(panel(first).evaluatorPrompt.text.toString(), panel(first).evaluatorPrompt.text.startsWith("朗读不合格"))
        // The recording is read again at amplitude 8000 and now passes.
        readAloud(first, 8000)
        assertTrue(panel(first).evaluatorPrompt.text.toString(), panel(first).evaluatorPrompt.text.startsWith("读得太棒了"))
        AppHarness.savePng(AppHarness.capture(first), "student-homework-read-aloud.png")
        uploadReading(first, text)
        (ShadowDialog.getLatestDialog() as SpeakableFinishedDialog).cancelButton.performClick()
        AppHarness.idleUntil { first.isFinishing }
        AppHarness.returnResult(speech, started, first)
        pageAnswers(speech, text)
        // the finished homework offers a redo before its deadline, which asks first
        assertTrue(AppHarness.idleUntil { speech.redoSection.visibility == View.VISIBLE })
        assertEquals(listOf("重做", "在截止时间前您可以重做该作业"), AppHarness.visibleTexts(speech.redoSection))
        speech.redoSection.redoButton.performClick()
        AppHarness.settle()
        val redo = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The confirmation's message is compared exactly as the dialog shows it.
        assertEquals("在截止时间前您可以重做该做业", shadowOf(redo).message.toString())
        redo.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the redo starts a new read-aloud screen, which is read and uploaded like the
        // first.
        val (_, again) = readAloudScreen(speech, text)
        readAloud(again, 8000)
        uploadReading(again, text)
        val paper = backend.state.getAsJsonArray("homework_papers").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1314L }
        // Both submissions stay on the same paper as two records, and its submission count is 2.
        assertEquals(2, backend.state.getAsJsonArray("speakable_records").count { it.asJsonObject.get("homework_paper_id") == paper.get("id") })
        assertEquals(2, paper.get("submission_count").asInt)
        assertEquals("100.0", paper.get("score").asString)
        // past the deadline the finished homework is opened again: no redo is offered
        backend.state.getAsJsonArray("workathons").map { it.asJsonObject.getAsJsonObject("workathon") }.single { it.get("id").asLong == 1310L }
            .addProperty("deadline_at", "2026-12-01T18:00:00+08:00")
        speech.finish()
        // The lists are refreshed before the homework is opened again, so the card reflects the
        // new deadline.
        container.recycleAdapter.fragments.forEach { it.startRefresh() }
        val late = openHomework(main, container, 0, "Unit 1 朗读") as SpeechTextActivity
        pageLoaded(late)
        pageAnswers(late, text)
        // Opened again after the deadline change, the finished homework keeps its redo section
        // hidden.
        assertEquals(View.GONE, late.redoSection.visibility)
    }
}
