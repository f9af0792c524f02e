/*
 * Drives the teacher's homework screens under Robolectric against a stub backend: the lists, a
 * homework's detail, marking, revising, reminding, re-publishing, groups, courseware choosing,
 * exams, sharing and recordings. Each test signs in through homeworkTab and moves between screens
 * the same way: a tap's started Intent is taken with AppHarness.nextStarted, that activity is
 * built with AppHarness.start, and any result is handed back with receiveResult, often after a
 * Parcel round trip. Assertions read both what the screens show, collected by texts in view-tree
 * order, and the backend's JSON state and request log. The backend field is created before each
 * test and stopped after it, so no state carries from one test to the next.
 */
package com.ll100.leaf

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.teacher_workout.CheckQuestionActivity
import com.ll100.leaf.ui.teacher_workout.CheckTestPaperActivity
import com.ll100.leaf.ui.teacher_workout.HomeworkListFragment
import com.ll100.leaf.ui.teacher_workout.PublishExamMainActivity
import com.ll100.leaf.ui.teacher_workout.PublishCoursewareContainerActivity
import com.ll100.leaf.ui.teacher_workout.PublishTextbookUnitActivity
import com.ll100.leaf.ui.teacher_workout.PublishTextbookCoursewareListActivity
import com.ll100.leaf.ui.teacher_workout.PublishTextbookGroupingActivity
import com.ll100.leaf.ui.teacher_workout.PublishTextbookUnitTextActivity
import com.ll100.leaf.ui.teacher_workout.TextbookChooseActivity
import com.ll100.leaf.ui.teacher_workout.CoursewarePreviewFragment
import com.ll100.leaf.ui.teacher_workout.PublishTextbookListFragment
import com.ll100.leaf.ui.teacher_workout.PublishUnitFragment
import com.ll100.leaf.ui.teacher_workout.TeacherWorkoutUnitModuleListFragment
import com.ll100.leaf.ui.teacher_workout.ShareCoursewareActivity
import com.ll100.leaf.ui.teacher_workout.ShareWebViewContainerActivity
import com.ll100.leaf.dialog.ShareDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.ll100.leaf.ui.teacher_workout.GroupCreateActivity
import com.ll100.leaf.ui.teacher_workout.GroupEditActivity
import com.ll100.leaf.ui.teacher_workout.GroupMainActivity
import com.ll100.leaf.ui.teacher_workout.GroupStudentsFragment
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.teacher_workout.PublishMainActivity
import com.ll100.leaf.ui.teacher_workout.PublishSuccessDialog
import com.ll100.leaf.ui.teacher_workout.QuestionReviseActivity
import com.ll100.leaf.ui.teacher_workout.WorkathonersQuestionStateActivity
import com.github.mikephil.charting.charts.PieChart
import com.ll100.leaf.ui.teacher_workout.HomeworkMainActivity
import com.ll100.leaf.ui.teacher_workout.TeacherHomeworkContainerFragment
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorPanel
import com.ll100.leaf.ui.teacher_workout.RepeatTextActivity
import com.ll100.leaf.ui.teacher_workout.SpeechTextActivity
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.ui.student_workout.TestPaperFinishedDialog

/** The teacher's homework tab: the lists, a homework's detail, marking, recordings and sharing, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeacherHomeworkTest {
    /**
     * Set in startBackend before each test and read by the tests through its state (the stored
     * JSON) and requests (the log of calls the app made).
     */
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        // A new backend per test, so data that a test archives, publishes or marks is gone when
        // the next test starts.
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        // Runs after every test, including failed ones, so the next test's backend starts from its
        // seed.
        backend.stop()
    }

    /** Signs in as the teacher and taps the homework tab; returns the main screen and the tab's page. */
    private fun homeworkTab(): Pair<FragmentActivity, TeacherHomeworkContainerFragment> {
        // The cast fails at once if sign-in lands on a screen that is not a FragmentActivity,
        // which the fragment lookup below needs.
        val main = AppHarness.signIn("teacher1", "secret3") as FragmentActivity
        // The bottom navigation holds one item view per tab; clicking the view with the
        // teacher_homework id selects that tab, as a finger would.
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.teacher_homework).performClick()
        // Lets the fragment transaction and its loading run before the fragments are queried.
        AppHarness.settle()
        // single() throws on zero or on several containers, so this also checks that the tab shows
        // exactly one homework page.
        return main to main.supportFragmentManager.fragments.filterIsInstance<TeacherHomeworkContainerFragment>().single()
    }

    /** Taps the list tab titled [tab] and returns its list once loaded. */
    private fun homeworkList(container: TeacherHomeworkContainerFragment, tab: String): HomeworkListFragment {
        // Finds the tab by its trimmed title; single() fails on a missing title or a duplicated
        // one, and the index is then used both to tap and to pick the list.
        val index = (0 until container.tabLayout.tabCount).single { container.tabLayout.getTabAt(it)!!.text.toString().trim() == tab }
        container.tabLayout.getTabAt(index)!!.view.performClick()
        AppHarness.settle()
        // The list fragments are told apart by their "filter" argument, matched to the tab index:
        // tab 0 to "focusable", 1 to "unconfirmed" and 2 to an empty string, so 全部 at index 2 maps
        // to "". A reordered tab bar means reordering this list; an index past 2 throws.
        return container.childFragmentManager.fragments.filterIsInstance<HomeworkListFragment>()
            .single { it.arguments!!.getString("filter") == listOf("focusable", "unconfirmed", "")[index] }
    }

    /**
     * A RecyclerView only creates children once laid out, so this measures it 1080 px wide and at
     * most height px tall and lays it out; only cards that fit in that height exist, which is why
     * the paging check passes 40_000.
     */
    private fun cards(list: HomeworkListFragment, height: Int = 4000): List<View> {
        val recycler = list.recyclerView
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        recycler.layout(0, 0, 1080, height)
        // Keeps only children holding a card title, so other rows in the list are not counted as
        // cards.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.filter { it.findViewById<View>(R.id.workathon_card_title) != null }
    }

    /**
     * Collects the visible, non-empty texts under a view, depth first in child order; list
     * assertions against it depend on that order.
     */
    private fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // Any view that is not VISIBLE (INVISIBLE or GONE) cuts off its whole subtree, so
            // hidden labels never reach the assertions.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
            // Recurses into each child of a ViewGroup in index order.
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    /** From the 全部 list, taps the newest homework row named [name] and returns the detail screen the app opens. */
    private fun openHomework(main: FragmentActivity, container: TeacherHomeworkContainerFragment, name: String): HomeworkMainActivity {
        val all = homeworkList(container, "全部")
        // Each card holds its own inner list of homework rows; the rows of all cards are flattened
        // in card order, so a homework that appears in several cards is met first in the newest
        // one.
        val rows = cards(all).flatMap { card ->
            val inner = card.findViewById<RecyclerView>(R.id.workathon_card_list_view)
            (0 until inner.childCount).map { inner.getChildAt(it) }
        }
        // first() throws NoSuchElementException if no laid-out row shows the name, so the homework
        // must be on a card within the 4000 px cards lays out.
        rows.first { texts(it).contains(name) }.performClick()
        // The row's click starts the detail screen; nextStarted takes that Intent (the !! fails if
        // nothing was started) and start builds the activity from it.
        val detail = AppHarness.start<HomeworkMainActivity>(AppHarness.nextStarted(main)!!).get()
        // The detail's pager only gets its adapter once its data has loaded, so tabs and footer
        // are read after this wait.
        AppHarness.idleUntil { detail.viewPager.adapter != null }
        AppHarness.settle()
        return detail
    }

    private fun selectTab(detail: HomeworkMainActivity, title: String): View {
        // Matches the tab whose text equals the title exactly, without trimming, unlike
        // homeworkList.
        val index = (0 until detail.tabLayout.tabCount).single { detail.tabLayout.getTabAt(it)!!.text == title }
        detail.tabLayout.getTabAt(index)!!.view.performClick()
        AppHarness.settle()
        // Returns the view of the fragment that getItem gives for the tab; the !! fails the test
        // unless that fragment has already created its view, so the adapter must hand back the
        // page it shows.
        return (detail.viewPager.adapter as androidx.fragment.app.FragmentStatePagerAdapter).getItem(index).view!!
    }

    @Test
    fun homeworkDetailShowsFiguresRemindsAndAllowsShowingAnswers() {
        // Signs in once; main and the tab's container are reused as the test opens three homeworks
        // in turn.
        val (main, container) = homeworkTab()
        val detail = openHomework(main, container, "第一章 单元测试")
        // The detail's three tabs, in order: summary, statistics and details.
        assertEquals(listOf("摘要", "统计", "详情"), (0 until detail.tabLayout.tabCount).map { detail.tabLayout.getTabAt(it)!!.text })
        // Footer text: 2 of 2 students finished and 2 waiting to be marked, so the button offers
        // marking (批改).
        assertEquals("已完成 2 / 2 人，待批改 2 人", detail.footerSection.publishedInfoText.text.toString())
        assertEquals("批改", detail.footerSection.publishButton.text.toString())
        val firstSummary = selectTab(detail, "摘要")
        println("summary: " + texts(firstSummary))
        // Lays out the summary so its list creates the ranking rows that findAll then reads.
        layOut(firstSummary)
        // The two students are numbered 1 and 2 in the order the summary lists them, before any
        // sort is chosen.
        assertEquals("ranked before any sort is picked", listOf("1", "2"),
            findAll<TextView>(firstSummary).filter { it.id == R.id.workathoner_item_ranking_text }.map { it.text.toString() })
        println("stats: " + texts(selectTab(detail, "统计")))
        val info = selectTab(detail, "详情")
        println("detail: " + texts(info))
        AppHarness.savePng(AppHarness.capture(detail), "teacher_homework_detail.png")

        // This button asks before it lets students see the correct answers; the confirm dialog is
        // answered twice below, first No, then Yes.
        val allow = info.findViewById<TextView>(R.id.homework_detail_allow_display_button)
        allow.performClick()
        AppHarness.settle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHarness.settle()
        // After cancelling, no call ending in /allow_display_correct may appear in the backend's
        // log.
        assertFalse("cancelled: nothing sent", backend.requests.any { it.endsWith("/allow_display_correct") })
        allow.performClick()
        AppHarness.settle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once the answers are allowed the button is hidden, so its GONE state marks the end of
        // the request.
        AppHarness.idleUntil { allow.visibility == View.GONE }
        assertEquals("已允许", info.findViewById<TextView>(R.id.access_answer_text).text.toString())
        // The backend's copy of homework 1611 now has allow_display_correct set.
        assertTrue(TeacherHomeworkEndpoints.homework(backend, 1611)!!.get("allow_display_correct").asBoolean)

        // reminding: the follow-reading homework, which 李小红 has not finished
        detail.finish()
        // The repeat homework has one of two students finished, so there is someone to remind.
        val repeat = openHomework(main, container, "课文跟读 正数和负数")
        assertEquals("已完成 1 / 2 人，待批改 1 人", repeat.footerSection.publishedInfoText.text.toString())
        repeat.menuButton!!.performClick()
        // The menu is a PopupWindow, so it is read from the application's shadow rather than from
        // the activity.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // In this menu the popup_window_strength entry sends the reminder.
        popup.contentView.findViewById<View>(R.id.popup_window_strength).performClick()
        // ?.let gives null while no dialog exists, and comparing with true treats null as not yet,
        // so the wait ends only when the dialog says 提醒成功.
        AppHarness.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() == "提醒成功" } == true }
        // The stored ids serialise as the JSON array [2]: the unfinished student alone is
        // reminded, not the one who already finished.
        assertEquals("[2]", TeacherHomeworkEndpoints.homework(backend, 1612)!!.get("reminded_student_ids").toString())

        // 李老师's seeded homework of the class: a test paper that 张小明 handed in, and a follow-reading text
        repeat.finish()
        val quiz = openHomework(main, container, "有理数的加法 小测")
        assertEquals("已完成 1 / 2 人，待批改 1 人", quiz.footerSection.publishedInfoText.text.toString())
        val summary = selectTab(quiz, "摘要")
        // The summary shows the student's name with accuracy 0.0% and time 5:00 for this paper.
        assertTrue(texts(summary).containsAll(listOf("张小明", "0.0%", "5:00")))
        tappable(summary, "张小明").performClick()
        var opened: Intent? = null
        // The lambda stores each polled Intent in opened and returns whether one came, so the wait
        // ends on the first started screen.
        assertTrue(AppHarness.idleUntil { opened = AppHarness.nextStarted(quiz); opened != null })
        // A finished student's cell opens the answer pages of that paper.
        assertEquals(TestPaperPageActivity::class.java.name, opened!!.component!!.className)
        quiz.footerSection.publishButton.performClick()
        // Tapping the footer button confirms the marks; its label turns to 已批阅 once the backend
        // has answered.
        assertTrue(AppHarness.idleUntil { quiz.footerSection.publishButton.text == "已批阅" })
        quiz.finish()
        // Once confirmed, the homework leaves the 未批改 list.
        assertFalse(cards(homeworkList(container, "未批改")).any { texts(it).contains("有理数的加法 小测") })
        val follow = openHomework(main, container, "Unit 1 跟读")
        // The follow-reading homework has no one finished, so 0 / 2 and nothing to mark, yet both
        // students are listed on its summary.
        assertEquals("已完成 0 / 2 人，待批改 0 人", follow.footerSection.publishedInfoText.text.toString())
        assertTrue(texts(selectTab(follow, "摘要")).containsAll(listOf("张小明", "李小红")))
    }

    @Test
    fun listsShowTheClassHomeworkAndArchivingOneTakesItOff() {
        val (main, container) = homeworkTab()
        // the workathons with papers handed in and not confirmed, those the students handed in through their own tab among them
        val unconfirmed = cards(homeworkList(container, "未批改"))
        // Three cards in the 未批改 list, the newest first.
        assertEquals(3, unconfirmed.size)
        assertTrue(texts(unconfirmed[0]).contains("有理数的加法 小测"))
        // A card stands for one workathon and can list several homeworks; the second card holds
        // both of these.
        assertTrue(texts(unconfirmed[1]).containsAll(listOf("第一章 单元测试", "课文跟读 正数和负数")))

        // 关注 leaves out the workathon whose deadline has passed with every paper confirmed
        val focus = cards(homeworkList(container, "关注"))
        // Four cards under 关注: the five of 全部 less the one left out below.
        assertEquals(4, focus.size)
        assertFalse(focus.any { texts(it).contains("课文朗读 数轴") })

        val all = homeworkList(container, "全部")
        val shown = cards(all)
        assertEquals("the class's five workathons of the seed", 5, shown.size)
        // The cards' day-of-month labels, newest first: 11, 10, 9, 8, then 1.
        assertEquals("newest published first", listOf("11", "10", "9", "8", "1"), shown.map { it.findViewById<TextView>(R.id.date_text_view).text.toString() })
        assertTrue(texts(shown[0]).contains("课文朗读 数轴"))
        assertTrue(texts(shown[0]).contains("2 / 2"))
        // The remark line carries a prefix and two spaces before the remark's text.
        assertTrue(texts(shown[2]).contains("(备注)  周五前完成"))
        // a card's date and remark lie inside it, above the next card, which the list pulls 45dp up over its foot
        for ((card, next) in shown.zipWithNext()) for (id in listOf(R.id.date_text_view, R.id.date_mouth_text_view, R.id.workathon_card_remark)) {
            // A hidden date or remark is skipped, as it takes no room on screen.
            val view = card.findViewById<View>(id).takeIf { it.isShown } ?: continue
            // getDrawingRect gives the view's box in its own coordinates;
            // offsetDescendantRectToMyCoords moves it into the list's, the same frame as card.top
            // and next.top.
            val box = android.graphics.Rect().also { view.getDrawingRect(it); all.recyclerView.offsetDescendantRectToMyCoords(view, it) }
            // The box must sit between this card's top and the next card's top; at xhdpi the 45dp
            // overlap is 90 px, so text ending in the card's last 90 px would fail.
            assertTrue("${(view as TextView).text} at $box, card ${card.top}-${next.top}", box.top >= card.top && box.bottom <= next.top)
        }

        // archiving the third card takes that card off, not another
        shown[2].findViewById<View>(R.id.more_event).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.remove))
        AppHarness.settle()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("请确认是否要将作业删除", shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the list has reloaded without the archived card, then checks the count again
        // so a timed-out wait still fails.
        AppHarness.idleUntil { cards(all).size == 4 }
        assertEquals(4, cards(all).size)
        assertTrue(texts(cards(all)[0]).contains("课文朗读 数轴"))
        // The third card was 第一章 单元测试; it is gone and the newest card is unchanged, so the right
        // card was removed.
        assertFalse(cards(all).any { texts(it).contains("第一章 单元测试") })
        // Archiving marks workathon 1601 in the backend; the record stays in the stored list with
        // archived true.
        assertTrue(backend.state.getAsJsonArray("workathons").map { it.asJsonObject }.single { it.get("id").asLong == 1601L }.get("archived").asBoolean)
        assertFalse(main.isFinishing)

        // eleven homeworks: the next page, which the list asks for at its foot, follows its last card in date order
        AppHarness.publishCopies(backend, 12, 7, 6, 5, 4, 3, 2)
        // Reloads the list from its first page, as a pull to refresh does.
        all.onRefresh()
        // Lays the list out 40_000 px tall so every loaded card is created and reaching the foot
        // makes the list ask for the next page.
        fun days() = cards(all, 40_000).map { it.findViewById<TextView>(R.id.date_text_view).text.toString() }
        AppHarness.idleUntil { days().size >= 11 }
        // Lets any further page request finish, so a card loaded twice would show up in the
        // comparison.
        AppHarness.settle()
        // Expected days: 12 down to 1 without 9, the archived one, which is 12, 11, 10, 8, 7, 6,
        // 5, 4, 3, 2, 1: eleven cards, each once and in order.
        assertEquals("no card twice, none left out", (12 downTo 1).map { "$it" } - "9", days())
    }

    /** Types [score] and [comment] for the answer on the marking screen's current page. */
    private fun enter(check: CheckQuestionActivity, score: String, comment: String) {
        val list = check.recyclerView
        // The marking list only creates its item once laid out; its child 0 is the answer on the
        // current page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 4000)
        // setText fires the field's text watchers, so the typed value goes through whatever
        // handling the screen attaches to the field.
        list.getChildAt(0).findViewById<EditText>(R.id.homework_check_item_edit_text).setText(score)
        list.getChildAt(0).findViewById<EditText>(R.id.homework_check_item_comment_text).setText(comment)
    }

    /** Taps 完成批改 and returns the dialog the answer shows. */
    private fun submit(check: CheckQuestionActivity): AlertDialog {
        assertEquals("完成批改", check.nextButton.text.toString())
        // Keeps the dialog shown before the tap, so the wait below only ends on a new one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        check.nextButton.performClick()
        // ProgressDialog is an AlertDialog too; it is passed over so the wait ends on the dialog
        // with the outcome, not the one shown while the request runs.
        AppHarness.idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it !is android.app.ProgressDialog } }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun markingTheSubjectiveQuestionsAddsTheMarksToTheStudentsScore() {
        val (main, container) = homeworkTab()
        val detail = openHomework(main, container, "第一章 单元测试")
        // With answers waiting, the footer button opens the list of questions to mark.
        detail.footerSection.publishButton.performClick()
        val paperIntent = AppHarness.nextStarted(detail)!!
        val paper = AppHarness.start<CheckTestPaperActivity>(paperIntent).get()
        AppHarness.settle()
        // Laid out at 1080 by at most 4000 px so its rows exist for the texts and tappable
        // lookups.
        val questions = paper.checkPreviewRecycleView
        questions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        questions.layout(0, 0, 1080, 4000)
        println("questions: " + texts(questions))
        // Only the two text questions are listed; the choice question is scored without the
        // teacher.
        assertEquals("the two subjective questions wait for marks", 2, questions.adapter!!.itemCount)
        AppHarness.savePng(AppHarness.capture(paper), "teacher_check_test_paper.png")

        // question 2: 张小明 2.5 with a comment, 李小红 first 4 (more than its 3 points: refused), then 1; question 3: 3 and 0
        for (round in 1..2) {
            // Round 1 marks question 2, round 2 marks question 3, each from its row in the list.
            tappable(questions, if (round == 1) "2.  文本题" else "3.  文本题").performClick()
            val checkIntent = AppHarness.nextStarted(paper)!!
            // A new marking screen per round; its Intent is kept so its result can be handed back
            // to the list at the end of the round.
            val check = AppHarness.start<CheckQuestionActivity>(checkIntent).get()
            AppHarness.settle()
            assertEquals("答卷人: 张小明", check.findViewById<TextView>(R.id.check_name_text).text.toString())
            if (round == 1) AppHarness.savePng(AppHarness.capture(check), "teacher_check_question.png")
            // Laid out so the counter's views have positions to compare.
            layOut(check.window.decorView)
            // The parent of the current number holds the current number, the slash and the total;
            // joined, they read 1 / 2, one of two answers.
            assertEquals("the current of the total, on one line", "1 / 2", texts(check.currentNumTextView.parent as View).joinToString(""))
            // Current and total share a top, so they sit on one line and not wrapped.
            assertEquals(check.currentNumTextView.top, check.totalNumTextView.top)
            assertFalse("a text question shows no audio player", check.findViewById<View>(R.id.homework_check_progress_bar).isShown)
            // a score typed half-way or as a fraction ("3/2", ".") is no crash; the real score follows
            enter(check, if (round == 1) "3/2" else ".", "")
            enter(check, if (round == 1) "2.5" else "3", if (round == 1) "思路对, 不够完整" else "")
            // Moves to the second student's answer; the marks typed so far are held until 完成批改.
            check.nextButton.performClick()
            AppHarness.settle()
            assertEquals("2", check.currentNumTextView.text.toString())
            if (round == 1) {
                // 4 is more than the 3 points question 2 is worth, so the backend refuses this one
                // answer.
                enter(check, "4", "")
                val refused = submit(check)
                // The batch held both answers: 张小明's 2.5 was accepted, this 4 refused, hence 1
                // succeeded and 1 failed.
                assertEquals("您批改成功 1, 失败 1", shadowOf(refused).message.toString())
                refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                AppHarness.settle()
                // After the dialog only the refused answer stays to be marked, so the total drops
                // to 1 and the screen shows 李小红.
                assertEquals("only the refused answer is left", "1", check.totalNumTextView.text.toString())
                assertEquals("答卷人: 李小红", check.findViewById<TextView>(R.id.check_name_text).text.toString())
            }
            enter(check, if (round == 1) "1" else "0", "")
            val done = submit(check)
            // This time nothing failed, whatever the count of successes.
            assertTrue(shadowOf(done).message.toString().endsWith(", 失败 0"))
            done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHarness.settle()
            // A batch with no failures closes the marking screen.
            assertTrue(check.isFinishing)
            // In round 1 the accepted answer of the first batch is reported along with the later
            // one, so the list gets two ids either way.
            assertEquals("each marked answer is reported, the first batch's too", 2,
                (shadowOf(check).resultIntent.getSerializableExtra("checkedQuestionInputIds") as List<*>).size)
            // The result is passed to the questions list by hand, with the request's Intent, the
            // screen's result code and data.
            shadowOf(paper).receiveResult(checkIntent, shadowOf(check).resultCode, shadowOf(check).resultIntent)
            AppHarness.settle()
        }
        // Both questions are marked, so the list closes itself.
        assertTrue("nothing left to mark closes the list", paper.isFinishing)
        val sheet = backend.state.getAsJsonArray("answer_sheets").map { it.asJsonObject }.single { it.get("id").asLong == 1651L }
        // The sheet's stored score, which includes 张小明's 2.5 on question 2 and 3 on question 3.
        assertEquals("9.5", sheet.get("score").asString)
        // The comment goes on the second answer input, the one for question 2.
        assertEquals("思路对, 不够完整", sheet.getAsJsonArray("answer_inputs")[1].asJsonObject.get("comment").asString)

        // Back on the detail the button reads 批阅 again, now to confirm the marks.
        AppHarness.idleUntil { detail.footerSection.publishButton.text == "批阅" }
        detail.footerSection.publishButton.performClick()
        AppHarness.idleUntil { detail.footerSection.publishButton.text == "已批阅" }
        // The homework's paper for student 1 takes the sheet's score and gets confirmed_at once
        // confirmed.
        val homeworkPaper = TeacherHomeworkEndpoints.papersOf(backend, 1611).single { it.get("student_id").asLong == 1L }
        assertEquals("9.5", homeworkPaper.get("score").asString)
        assertTrue(homeworkPaper.has("confirmed_at"))
        println("summary after: " + texts(selectTab(detail, "摘要")))
    }

    private fun layOut(view: View) {
        // Width fixed at 1080 px; the height may grow to 6000 px, and the layout uses the height
        // the view asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    private inline fun <reified T : View> findAll(root: View): List<T> = descendants(root).filterIsInstance<T>()

    /** The innermost view under [root] that reacts to a tap and shows [text] (laid out first). */
    private fun tappable(root: View, text: String): View {
        layOut(root)
        // descendants lists views in pre-order and texts includes children's texts, so clickable
        // ancestors match too; last() gives the deepest clickable view showing the text.
        return descendants(root).last { it.hasOnClickListeners() && texts(it).contains(text) }
    }

    private fun descendants(root: View): List<View> =
        listOf(root) + if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { descendants(root.getChildAt(it)) } else emptyList()

    /** A finger's single tap on [view], confirmed once the double-tap wait has passed. */
    private fun tap(view: View) {
        // Both events share the down time; the up comes 50 ms later at the same point, a single
        // short tap.
        val now = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // Moves the main looper 500 ms on, past the double-tap wait, so a view that waits for it
        // sees one confirmed tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun questionStatesListTheStudentsAndARevisedScoreIsSaved() {
        val (main, container) = homeworkTab()
        val detail = openHomework(main, container, "第一章 单元测试")
        val stats = selectTab(detail, "统计")
        layOut(stats)
        // The statistics page draws one pie chart per question: three for this paper.
        val charts = findAll<PieChart>(stats)
        assertEquals("one chart per question", 3, charts.size)
        // A real touch on the first chart, not performClick, opens that question's per-student
        // states.
        tap(charts[0])
        val states = AppHarness.start<WorkathonersQuestionStateActivity>(AppHarness.nextStarted(detail)!!).get()
        AppHarness.settle()
        layOut(states.checkedRecycleView)
        // Each row gives a name and its state: 张小明 right, 李小红 wrong.
        assertEquals(listOf("张小明", "正确", "李小红", "错误"), texts(states.checkedRecycleView))
        AppHarness.savePng(AppHarness.capture(states), "teacher_question_states.png")

        // Child 1 is the second row, 李小红's, whose sheet is 1652.
        states.checkedRecycleView.getChildAt(1).performClick()
        val revise = AppHarness.start<QuestionReviseActivity>(AppHarness.nextStarted(states)!!).get()
        AppHarness.settle()
        // Opens the score dialog of the first answer, types the score, and the comment only when
        // one is given; null leaves the comment field as it is.
        fun edit(score: String, comment: String?) {
            layOut(revise.recyclerView)
            revise.recyclerView.getChildAt(0).findViewById<View>(R.id.question_revise_subjective_edit).performClick()
            AppHarness.settle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.question_revise_score_edit_text).setText(score)
            comment?.let { dialog.findViewById<EditText>(R.id.question_revise_comment_edit_text).setText(it) }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHarness.settle()
        }
        // 5 points against a question worth 4.
        edit("5", "")
        val sheet = backend.state.getAsJsonArray("answer_sheets").map { it.asJsonObject }.single { it.get("id").asLong == 1652L }
        // Refused: the sheet keeps 0 and the dialog states the allowed range, 0 to 4.
        assertEquals("more than the question's 4 points is refused", "0", sheet.get("score").asString)
        assertEquals("得分须在 0 到 4 之间", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        edit("4", "看错了选项")
        layOut(revise.recyclerView)
        println("revised: " + texts(revise.recyclerView))
        // The revised score shows on the row as 4分.
        assertTrue(texts(revise.recyclerView).contains("4分"))
        assertEquals("4", sheet.get("score").asString)
        assertEquals("看错了选项", sheet.getAsJsonArray("answer_inputs")[0].asJsonObject.get("comment").asString)
        // The revision also sets the homework paper of student 2 to 4.
        assertEquals("4", TeacherHomeworkEndpoints.papersOf(backend, 1611).single { it.get("student_id").asLong == 2L }.get("score").asString)
        // only the score changed: the comment stays
        edit("3", null)
        assertEquals("3", sheet.get("score").asString)
        assertEquals("看错了选项", sheet.getAsJsonArray("answer_inputs")[0].asJsonObject.get("comment").asString)
    }

    /** Signs out on [screen], a second after the main screens opened; what that opens is passed over, as the next user launches the app afresh. */
    private fun signOut(screen: android.app.Activity) {
        // Advances time a second, so the logout happens after the main screens have opened.
        AppHarness.aSecondLater()
        (screen as com.ll100.leaf.base.BaseActivity).logout()
        AppHarness.settle()
        // Throws away every Intent logout queued, one at a time until none is left, so the next
        // sign-in starts from an empty queue.
        while (AppHarness.nextStarted(screen) != null) Unit
    }

    /** Signs the teacher out, signs in as a student and returns the student's homework tab. */
    private fun studentHomework(teacherScreen: android.app.Activity, login: String, password: String): com.ll100.leaf.ui.student_workout.HomeworkContainerFragment {
        signOut(teacherScreen)
        // The same device, now as the student whose login is given.
        val student = AppHarness.signIn(login, password) as FragmentActivity
        student.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.student_homework).performClick()
        AppHarness.settle()
        // single() fails unless the student's tab shows exactly one homework container.
        return student.supportFragmentManager.fragments.filterIsInstance<com.ll100.leaf.ui.student_workout.HomeworkContainerFragment>().single()
    }

    /**
     * Signs in as student1, who starts the test paper [name] from her 未完成 list, picks [choice] on each page that offers
     * it and hands the paper in (agreeing to leave blanks); returns her screen and the score her result shows.
     */
    private fun handIn(teacherScreen: android.app.Activity, name: String, choice: String, check: (TestPaperPageActivity) -> Unit = {}): Pair<android.app.Activity, String> {
        val tab = studentHomework(teacherScreen, "student1", "secret1")
        val student = tab.activity!!
        // The adapter's first page is the 未完成 list, where a published paper waits.
        val unfinished = (tab.recycleAdapter.fragments[0] as com.ll100.leaf.ui.student_workout.HomeworkListFragment).recyclerView
        // Lays out again on every poll, since rows only exist once the list has loaded and been
        // laid out.
        assertTrue(AppHarness.idleUntil { layOut(unfinished); texts(unfinished).contains(name) })
        tappable(unfinished, name).performClick()
        val paper = AppHarness.start<TestPaperActivity>(AppHarness.nextStarted(student)!!).get()
        // The start button is enabled once the paper has loaded.
        assertTrue(AppHarness.idleUntil { paper.startSection.startButton.isEnabled })
        paper.startSection.startButton.performClick()
        var started: Intent? = null
        assertTrue(AppHarness.idleUntil { started = AppHarness.nextStarted(paper); started != null })
        val testing = AppHarness.start<TestPaperPageActivity>(started!!).get()
        AppHarness.settle()
        // The optional check runs on the first opened page before anything is answered.
        check(testing)
        // The last page holds the submit button; pages 0 to pages-2 are answered.
        val pages = testing.viewPager.adapter!!.count
        // A page with no option showing the choice is left as it is, for example a written answer.
        for (i in 0 until pages - 1) findAll<OptionView>(AppHarness.showPage(testing, i)).firstOrNull { texts(it).contains(choice) }?.performClick()
        AppHarness.showPage(testing, pages - 1).findViewById<View>(R.id.preview_submit_button).performClick()
        AppHarness.settle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        assertTrue(AppHarness.idleUntil { testing.isFinishing })
        // Returns the pages' result to the paper screen, which then shows the finished dialog.
        AppHarness.returnResult(paper, started!!, testing)
        // The cast fails unless the latest dialog is the finished one; its score text is returned
        // with the student's screen.
        return student to (ShadowDialog.getLatestDialog() as TestPaperFinishedDialog).scoreText.text.toString()
    }

    /** A result as another process would get it: through a Parcel (Robolectric otherwise hands over the very same objects). */
    private fun parceled(intent: Intent): Intent {
        val parcel = android.os.Parcel.obtain()
        // Writes the Intent and its extras into the Parcel; the position must then go back to 0 or
        // reading starts at the end.
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The copy is read through Intent.CREATOR, so only what survives parcelling reaches the
        // screen; the Parcel is recycled after.
        return Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    private fun items(list: RecyclerView): List<View> {
        // Lays the list out first, so its children exist when read.
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** From a homework's detail, 更多 → 重新布置: the publishing screen with that homework and its students. */
    private fun reassign(detail: HomeworkMainActivity): PublishMainActivity {
        detail.menuButton!!.performClick()
        // In the detail's menu the popup_window_repeat entry re-publishes the homework.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.popup_window_repeat).performClick()
        // peekNextStartedActivity looks without taking, so the Intent is left for nextStarted on
        // the next line.
        AppHarness.idleUntil { shadowOf(detail).peekNextStartedActivity() != null }
        val publish = AppHarness.start<PublishMainActivity>(AppHarness.nextStarted(detail)!!).get()
        AppHarness.settle()
        return publish
    }

    /** Picks the default deadline and taps 发布; returns the success dialog's summary. */
    private fun publishWithDefaultDeadline(publish: PublishMainActivity): String {
        publish.deadlineTimeItem.performClick()
        AppHarness.settle()
        // The deadline picker is an AlertDialog list; item 0 is the default deadline.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        AppHarness.settle()
        publish.publishButton.performClick()
        // Waits for the success dialog, which shows once the publish request has returned.
        AppHarness.idleUntil { ShadowDialog.getLatestDialog() is PublishSuccessDialog }
        val done = ShadowDialog.getLatestDialog() as PublishSuccessDialog
        // Read before confirm closes the dialog; confirming must also close the publishing screen.
        val summary = done.studentNumberTextView.text.toString()
        done.confirmButton.performClick()
        AppHarness.settle()
        assertTrue(publish.isFinishing)
        return summary
    }

    @Test
    fun publishingAHomeworkAgainPutsItInTheTeachersAndTheStudentsLists() {
        val (main, container) = homeworkTab()
        val publish = reassign(openHomework(main, container, "第一章 单元测试"))
        // The class chosen from the old homework, with its 2 students.
        assertEquals("  七年级(1)班(2人)", publish.studentNumberTextView.text.toString())
        // The re-published homework lists the old courseware.
        assertTrue(items(publish.coursewareRecycleView).flatMap { texts(it) }.any { it.contains("第一章 单元测试") })
        AppHarness.savePng(AppHarness.capture(publish), "teacher_publish_main.png")

        // No deadline is chosen yet, so the screen marks it as 尚未设置 and sends nothing.
        publish.publishButton.performClick()
        AppHarness.settle()
        assertEquals("no deadline: the publish waits", "尚未设置", publish.deadlineAtErrorText.text.toString())
        // Still the five seeded workathons: nothing was created.
        assertEquals(5, backend.state.getAsJsonArray("workathons").size())

        // the students: the whole class, chosen again on the class list
        publish.studentItem.performClick()
        // The class list's Intent is kept to hand its result back below.
        val clazzIntent = AppHarness.nextStarted(publish)!!
        val clazzList = AppHarness.start<ClazzListActivity>(clazzIntent).get()
        AppHarness.settle()
        // The class of the old homework is already chosen.
        assertEquals("已选择 1 个班级", clazzList.teachershipDetailTextView.text.toString())
        clazzList.teachershipSelectedButton.performClick()
        // The class list's result goes through a Parcel, as it would between processes.
        shadowOf(publish).receiveResult(clazzIntent, shadowOf(clazzList).resultCode, parceled(shadowOf(clazzList).resultIntent))
        publish.remarkEditText.setText("再做一遍")
        // One class of 2 students.
        assertEquals("已选择 1 个班级 共 2 个学生", publishWithDefaultDeadline(publish))

        // The newest workathon is last in the backend's stored list.
        val created = backend.state.getAsJsonArray("workathons").last().asJsonObject
        assertEquals("再做一遍", created.getAsJsonObject("workathon").get("remark").asString)
        assertEquals(2, created.getAsJsonArray("workathoners").size())
        val all = homeworkList(container, "全部")
        all.onRefresh()
        // Waits for the refreshed list; the new workathon must then be the first card, with its
        // remark and 0 of 2 finished.
        AppHarness.idleUntil { cards(all).size == 3 }
        assertTrue(texts(cards(all)[0]).containsAll(listOf("第一章 单元测试", "(备注)  再做一遍", "0 / 2")))

        // The new workathon is given to students 1 and 2.
        assertTrue("the students' list reads the same workathons", TeacherHomeworkEndpoints.givenTo(created, 1) && TeacherHomeworkEndpoints.givenTo(created, 2))

        // student1 hands it in: the paper under its own heading, the choice right (its 4 of the 10 points), the two written answers blank
        val (student, _) = handIn(main, "第一章 单元测试", "A") { assertEquals(listOf("一、解答题"), AppHarness.visibleTexts(AppHarness.showPage(it, 0))) }
        val homeworkId = created.getAsJsonObject("workathon").getAsJsonArray("homeworks")[0].asJsonObject.get("id").asLong
        val paper = TeacherHomeworkEndpoints.papersOf(backend, homeworkId).single { it.get("student_id").asLong == 1L }
        // The choice answer right, the written answers blank: 4 of 10 points, accuracy 40.
        assertEquals(listOf("40", "4"), listOf(paper.get("accuracy").asString, paper.get("score").asString))
        // teacher1 sees it handed in on her detail, and a mark given there goes on that sheet and paper
        signOut(student)
        val (teacher, tab) = homeworkTab()
        val detail = openHomework(teacher, tab, "第一章 单元测试")
        assertEquals("已完成 1 / 2 人，待批改 1 人", detail.footerSection.publishedInfoText.text.toString())
        detail.footerSection.publishButton.performClick()
        val questions = AppHarness.start<CheckTestPaperActivity>(AppHarness.nextStarted(detail)!!).get()
        AppHarness.settle()
        tappable(questions.checkPreviewRecycleView, "2.  文本题").performClick()
        val check = AppHarness.start<CheckQuestionActivity>(AppHarness.nextStarted(questions)!!).get()
        AppHarness.settle()
        assertEquals("答卷人: 张小明", check.findViewById<TextView>(R.id.check_name_text).text.toString())
        // 2 points on question 2; the sheet and paper go from 4 to 6.
        enter(check, "2", "")
        assertTrue(shadowOf(submit(check)).message.toString().endsWith(", 失败 0"))
        // 4 from the choice question plus the 2 given here: 6, on the paper and on the one sheet
        // of the homework.
        assertEquals("6", paper.get("score").asString)
        assertEquals("6", TeacherHomeworkEndpoints.sheetsOf(backend, homeworkId).single().get("score").asString)
        // and her cell on the summary opens that sheet
        tappable(selectTab(detail, "摘要"), "张小明").performClick()
        var opened: Intent? = null
        assertTrue(AppHarness.idleUntil { opened = AppHarness.nextStarted(detail); opened != null })
        assertEquals(TestPaperPageActivity::class.java.name, opened!!.component!!.className)
        // Opening the cell asks the backend for that paper's submitted answer sheets.
        assertTrue(backend.requests.contains("GET /v3/teachers/homework_papers/${paper.get("id").asString}/answer_sheets/submitted"))
    }

    private fun tabTitles(tabs: com.google.android.material.tabs.TabLayout) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }

    /** The row of [list] showing [text]. */
    private fun row(list: RecyclerView, text: String) = items(list).single { texts(it).contains(text) }

    @Test
    fun groupsAreCreatedEditedAndDeletedAndAChosenGroupAloneGetsTheHomework() {
        val (main, container) = homeworkTab()
        val publish = reassign(openHomework(main, container, "第一章 单元测试"))
        publish.studentItem.performClick()
        val clazzIntent = AppHarness.nextStarted(publish)!!
        val clazzList = AppHarness.start<ClazzListActivity>(clazzIntent).get()
        AppHarness.settle()
        layOut(clazzList.recyclerView)
        // The section for choosing students within the class opens the groups screen.
        descendants(clazzList.recyclerView).first { it.id == R.id.student_select_section }.performClick()
        val groupsIntent = AppHarness.nextStarted(clazzList)!!
        val groups = AppHarness.start<GroupMainActivity>(groupsIntent).get()
        AppHarness.settle()
        // 全部 and the seeded group 数学小组, one tab each.
        assertEquals(listOf("全部", "数学小组"), tabTitles(groups.tabLayout))
        AppHarness.savePng(AppHarness.capture(groups), "teacher_groups.png")

        // a new group of 李小红 alone; a blank name is refused first
        groups.menuButton!!.performClick()
        val createIntent = AppHarness.nextStarted(groups)!!
        val create = AppHarness.start<GroupCreateActivity>(createIntent).get()
        AppHarness.settle()
        // Confirming with the name field empty gives the blank-name message, and the screen stays
        // open.
        create.studentSelectedButton.performClick()
        AppHarness.settle()
        assertEquals("分组名不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        create.groupNameEditText.setText("提高组")
        row(create.studentsListView, "张小明").performClick()
        create.studentSelectedButton.performClick()
        AppHarness.idleUntil { create.isFinishing }
        // The new group's result goes back to the groups screen, which adds a tab for it.
        shadowOf(groups).receiveResult(createIntent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        AppHarness.settle()
        assertEquals(listOf("全部", "数学小组", "提高组"), tabTitles(groups.tabLayout))

        fun editGroup(index: Int): Pair<Intent, GroupEditActivity> {
            // Shows the group's page, then taps its edit button.
            groups.tabLayout.getTabAt(index)!!.view.performClick()
            AppHarness.settle()
            val page = (groups.viewPager.adapter as androidx.fragment.app.FragmentStatePagerAdapter)
                .instantiateItem(groups.viewPager, index) as GroupStudentsFragment
            page.updateGroupButton.performClick()
            val intent = AppHarness.nextStarted(groups)!!
            // The editor's Intent is returned too, so its result can be handed back.
            return intent to AppHarness.start<GroupEditActivity>(intent).get().also { AppHarness.settle() }
        }
        // 数学小组 renamed, with 李小红 added
        val (editIntent, edit) = editGroup(1)
        edit.groupNameEditText.setText("数学兴趣组")
        row(edit.studentshipsRecycle, "李小红").performClick()
        edit.studentSelectedButton.performClick()
        AppHarness.idleUntil { edit.isFinishing }
        shadowOf(groups).receiveResult(editIntent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        AppHarness.settle()
        assertEquals(listOf("全部", "数学兴趣组", "提高组"), tabTitles(groups.tabLayout))
        val stored = backend.state.getAsJsonArray("groups").map { it.asJsonObject }
        // Renamed, and both students are now in it: ids 1 and 2.
        assertEquals("[1,2]", stored.single { it.get("name").asString == "数学兴趣组" }.get("studentship_ids").toString())

        // and then deleted
        val (deleteIntent, delete) = editGroup(1)
        delete.menuButton!!.performClick()
        AppHarness.settle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.idleUntil { delete.isFinishing }
        shadowOf(groups).receiveResult(deleteIntent, shadowOf(delete).resultCode, shadowOf(delete).resultIntent)
        AppHarness.settle()
        assertEquals(listOf("全部", "提高组"), tabTitles(groups.tabLayout))
        // The backend keeps only 提高组.
        assertEquals(listOf("提高组"), backend.state.getAsJsonArray("groups").map { it.asJsonObject.get("name").asString })

        // publishing to the group 提高组: only its student gets the homework
        groups.tabLayout.getTabAt(1)!!.view.performClick()
        AppHarness.settle()
        // The 提高组 page, now at index 1.
        val page = (groups.viewPager.adapter as androidx.fragment.app.FragmentStatePagerAdapter).instantiateItem(groups.viewPager, 1) as GroupStudentsFragment
        page.selectAllStudentsButton.performClick()
        // Its select-all chooses its one student.
        assertEquals("共选择 1 人", groups.countTextView.text.toString())
        groups.studentSelectedButton.performClick()
        // The chosen students go back to the class list, then the class list's result to the
        // publishing screen, both through a Parcel.
        shadowOf(clazzList).receiveResult(groupsIntent, shadowOf(groups).resultCode, parceled(shadowOf(groups).resultIntent))
        AppHarness.settle()
        clazzList.teachershipSelectedButton.performClick()
        shadowOf(publish).receiveResult(clazzIntent, shadowOf(clazzList).resultCode, parceled(shadowOf(clazzList).resultIntent))
        // Now one student of the class instead of two.
        assertEquals("  七年级(1)班(1人)", publish.studentNumberTextView.text.toString())
        assertEquals("已选择 1 个班级 共 1 个学生", publishWithDefaultDeadline(publish))
        val created = backend.state.getAsJsonArray("workathons").last().asJsonObject
        // The workathon is given to student 2 alone.
        assertEquals(listOf(2L), created.getAsJsonArray("workathoners").map { it.asJsonObject.get("student_id").asLong })
        assertTrue(TeacherHomeworkEndpoints.givenTo(created, 2))
        assertFalse(TeacherHomeworkEndpoints.givenTo(created, 1))
    }

    /** WeChat on the test device: a package under WeChat's name and signing certificate, as the SDK checks before it sends. */
    private fun installWeChat() {
        // Reads the SDK's own signature string through reflection, since the field is not public.
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        field.isAccessible = true
        val info = android.content.pm.PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(android.content.pm.Signature(field.get(null) as String))
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.tencent.mm" }
        }
        // Installs the package in Robolectric's package manager, where the SDK looks for WeChat.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    @Test
    fun aHomeworksResultIsSharedToWeChat() {
        installWeChat()
        val (main, container) = homeworkTab()
        val detail = openHomework(main, container, "课文跟读 正数和负数")
        detail.menuButton!!.performClick()
        val share = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.popup_window_share)
        // The share entry is visible in the menu.
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        val showcase = AppHarness.start<ShareCoursewareActivity>(AppHarness.nextStarted(detail)!!).get()
        AppHarness.settle()
        println("share: " + texts(showcase.window.decorView))
        AppHarness.savePng(AppHarness.capture(showcase), "teacher_share_courseware.png")
        // Picks 张小明 for the showcase; confirming opens the web page of the result.
        row(showcase.excellentRecycle, "张小明").performClick()
        showcase.teachershipSelectedButton.performClick()
        AppHarness.idleUntil { shadowOf(showcase).peekNextStartedActivity() != null }
        val web = AppHarness.start<ShareWebViewContainerActivity>(AppHarness.nextStarted(showcase)!!).get()
        AppHarness.settle()
        // Reads the page at the shown URL and checks its HTML for the chosen student with score 85
        // and the finished count.
        val page = java.net.URL(web.url).readText()
        assertTrue(page, page.contains("<li>张小明 85</li>"))
        assertTrue(page.contains("完成 1 人"))

        web.menuButton!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as ShareDialog
        // The dialog's WeChat entry starts an Intent to WeChat's package.
        dialog.wechatSection.performClick()
        val sent = AppHarness.nextStarted(web)!!
        assertEquals("com.tencent.mm", sent.component!!.packageName)
        // Rebuilds the request from the Intent's extras with the SDK's fromBundle, so its fields
        // can be checked.
        val req = SendMessageToWX.Req().apply { fromBundle(sent.extras!!) }
        // Sent to a chat (WXSceneSession), with the homework's name as title and the page's URL.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals("课文跟读 正数和负数", req.message.title)
        assertEquals(web.url, (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertTrue(req.message.description.startsWith("七年级(1)班的作业分享"))

        // 更多: the system's share sheet with the page's address
        web.menuButton!!.performClick()
        (ShadowDialog.getLatestDialog() as ShareDialog).moreSection.performClick()
        // The 更多 entry gives a chooser Intent whose wrapped ACTION_SEND carries the URL as its
        // text.
        val chooser = AppHarness.nextStarted(web)!!
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("课文跟读 正数和负数", chooser.getCharSequenceExtra(android.content.Intent.EXTRA_TITLE).toString())
        val send = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND, send.action)
        assertEquals(web.url, send.getStringExtra(android.content.Intent.EXTRA_TEXT))
    }

    /** The view showing exactly [text] under [root] (laid out first). */
    private fun viewWithText(root: View, text: String): View {
        layOut(root)
        // Only a shown TextView whose whole text equals the given one; first() throws if none.
        return descendants(root).first { it is TextView && it.isShown && it.text.toString() == text }
    }

    /** From the homework tab's 布置 popup (作业 or 考试), chooses the class and returns the publishing screen the app opens. */
    private fun publishFromTab(main: FragmentActivity, container: TeacherHomeworkContainerFragment, exam: Boolean): android.app.Activity {
        // The tab's 布置 item opens a popup of two entries.
        container.publishTextView.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // popup_window_strength starts an exam, popup_window_repeat a homework.
        popup.findViewById<View>(if (exam) R.id.popup_window_strength else R.id.popup_window_repeat).performClick()
        val clazzList = AppHarness.start<ClazzListActivity>(AppHarness.nextStarted(main)!!).get()
        AppHarness.settle()
        // Confirming with no class chosen is refused with a prompt.
        clazzList.teachershipSelectedButton.performClick()
        AppHarness.settle()
        assertEquals("请选择需要布置作业的学生或班级", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        layOut(clazzList.recyclerView)
        // Ticks the first class on the list; the count below then shows its 2 students.
        descendants(clazzList.recyclerView).first { it.id == R.id.clazz_selected_section }.performClick()
        AppHarness.settle()
        assertEquals("共 2 个学生", clazzList.studentSizeTextView.text.toString())
        clazzList.teachershipSelectedButton.performClick()
        // Exam and homework open different screens, so it is started as a plain Activity and the
        // caller casts.
        val publish = AppHarness.start<android.app.Activity>(AppHarness.nextStarted(clazzList)!!).get()
        AppHarness.settle()
        return publish
    }

    /** The courseware chooser the publishing screen opens by itself when nothing is chosen yet. */
    private fun chooser(publish: android.app.Activity): Pair<Intent, PublishCoursewareContainerActivity> {
        // Gives the publishing screen 600 ms of main-looper time before its chooser Intent is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val intent = AppHarness.nextStarted(publish)!!
        val chooser = AppHarness.start<PublishCoursewareContainerActivity>(intent).get()
        // Waits until the 同步 page of the chooser has created its view.
        AppHarness.idleUntil { chooser.supportFragmentManager.fragments.any { it is TeacherWorkoutUnitModuleListFragment && it.view != null } }
        AppHarness.settle()
        return intent to chooser
    }



    /** Lays [activity]'s window out at the screen's size, as Android does before it draws (lists place their rows then). */
    private fun layOutScreen(activity: android.app.Activity): View {
        val root = activity.window.decorView
        val dm = activity.resources.displayMetrics
        // Measures the decor view exactly at the display's pixel size and lays it out there, so
        // lists place their rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        return root
    }

    /**
     * Passes to the harness, which reports whether the page in the view tree has loaded.
     */
    private fun pageLoaded(root: View) = AppHarness.pageLoaded(root)

    /**
     * The page asks the harness for an answer on handler; answer is what it is given, "{}" unless
     * set.
     */
    private fun pageAnswers(root: View, handler: String, answer: String = "{}") = AppHarness.pageAnswers(root, handler, answer)

    /** On the chooser's 同步 page: picks the first unit module (its first unit comes with it) and opens the textbook [name] by unit. */
    private fun openTextbookByUnit(chooser: PublishCoursewareContainerActivity, name: String): Pair<Intent, PublishTextbookUnitActivity> {
        val page = chooser.supportFragmentManager.fragments.filterIsInstance<TeacherWorkoutUnitModuleListFragment>().single()
        // Opens the module picker; 确定 takes the first module and its first unit.
        page.moduleSelectSection.performClick()
        AppHarness.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        AppHarness.settle()
        // Laid out again, so the filter labels and the textbook rows are up to date.
        layOutScreen(chooser)
        assertEquals("第一章 有理数", page.filterModuleTextView.text.toString())
        assertEquals("1.1 正数和负数", page.filterUnitTextView.text.toString())
        // The textbook row opens the by-unit screen, whose Intent is returned to hand its result
        // back.
        AppHarness.visibleRow(page.recyclerView, name).performClick()
        val intent = AppHarness.nextStarted(chooser)!!
        val byUnit = AppHarness.start<PublishTextbookUnitActivity>(intent).get()
        AppHarness.settle()
        layOutScreen(byUnit)
        return intent to byUnit
    }

    /** Taps the row of the courseware [name] on a chooser screen (by unit, grouping or list). */
    private fun choose(screen: TextbookChooseActivity, name: String) {
        // Starts from the view with the name and climbs to the first ancestor holding a
        // title_layout, the row.
        var row: View = AppHarness.textView(screen.window.decorView, name)
        while (row.findViewById<View>(R.id.title_layout) == null) row = row.parent as View
        // The row's title_layout is what chooses it; a second tap unchooses it.
        row.findViewById<View>(R.id.title_layout).performClick()
        AppHarness.settle()
        // Laid out again, as choosing changes the rows and the count.
        layOutScreen(screen)
    }

    @Test
    fun coursewaresChosenByUnitFromTheTabsPopupArePublishedToTheClass() {
        val (main, container) = homeworkTab()
        val publish = publishFromTab(main, container, exam = false) as PublishMainActivity
        val (chooserIntent, chooser) = chooser(publish)
        layOutScreen(chooser)
        AppHarness.savePng(AppHarness.capture(chooser), "teacher_publish_chooser.png")
        // publishing with nothing chosen: the screen names what is missing and sends nothing
        publish.publishButton.performClick()
        AppHarness.settle()
        assertEquals("尚未选择", publish.workathonErrorText.text.toString())
        assertEquals("尚未设置", publish.deadlineAtErrorText.text.toString())
        // No batch_workathons POST reached the backend.
        assertFalse(backend.requests.any { it.startsWith("POST /v3/teachers/batch_workathons") })
        chooser.findViewById<View>(R.id.courseware_selected_button).performClick()
        AppHarness.settle()
        // The chooser's confirm with nothing chosen is refused too.
        assertEquals("nothing chosen yet", "尚未选择题目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        val (unitIntent, byUnit) = openTextbookByUnit(chooser, "第一章 有理数")
        // The unit heading and its two coursewares; the preview buttons' text is left out.
        assertEquals("the chosen unit's coursewares", listOf("1.1 正数和负数", "正数和负数 课时练习", "正数和负数 听力"),
            AppHarness.visibleTexts(byUnit.recycler).filter { it != "预览" })
        // the listening text's preview: its text goes to the preview page
        var row: View = AppHarness.textView(byUnit.recycler, "正数和负数 听力")
        // Climbs to the row holding the preview button of the listening text.
        while (row.findViewById<View>(R.id.teacher_preview_text) == null) row = row.parent as View
        row.findViewById<View>(R.id.teacher_preview_text).performClick()
        AppHarness.settle()
        val preview = byUnit.supportFragmentManager.findFragmentByTag("TeacherUnitTextPublishPreviewDialog") as androidx.fragment.app.DialogFragment
        val previewRoot = preview.dialog!!.window!!.decorView
        pageLoaded(previewRoot)
        // The preview page's init handler answers with the text's HTML.
        assertEquals("<p>零上 5 度记作 +5, 零下 5 度记作 -5。</p>", pageAnswers(previewRoot, "unit_text_page.init").getString("content_html"))
        preview.dismiss()
        AppHarness.settle()

        choose(byUnit, "正数和负数 课时练习")
        choose(byUnit, "正数和负数 听力")
        AppHarness.savePng(AppHarness.capture(byUnit), "teacher_publish_by_unit.png")
        // The two chosen ones, counted in the estimate line.
        assertTrue(byUnit.estimateTimeTextView.text.toString().startsWith("已选择 2 项"))
        // Going back sets the screen's result; it is handed to the chooser by hand through a
        // Parcel.
        byUnit.onBackPressed()
        shadowOf(chooser).receiveResult(unitIntent, shadowOf(byUnit).resultCode, parceled(shadowOf(byUnit).resultIntent))
        AppHarness.settle()
        assertEquals("已选择 2 项", chooser.findViewById<TextView>(R.id.courseware_detail_text).text.toString())
        chooser.findViewById<View>(R.id.courseware_selected_button).performClick()
        // Confirming the chooser closes it; its result goes to the publishing screen.
        assertTrue(chooser.isFinishing)
        shadowOf(publish).receiveResult(chooserIntent, shadowOf(chooser).resultCode, parceled(shadowOf(chooser).resultIntent))
        AppHarness.settle()
        // Each courseware is titled with its module in brackets before its name.
        assertEquals(listOf("(第一章 有理数)正数和负数 课时练习", "(第一章 有理数)正数和负数 听力"),
            items(publish.coursewareRecycleView).map { it.findViewById<TextView>(R.id.teacher_publish_courseware_item_title).text.toString() })

        assertEquals("已选择 1 个班级 共 2 个学生", publishWithDefaultDeadline(publish))
        val created = backend.state.getAsJsonArray("workathons").last().asJsonObject
        // The homeworks keep the order they were chosen in.
        assertEquals(listOf("正数和负数 课时练习", "正数和负数 听力"),
            created.getAsJsonObject("workathon").getAsJsonArray("homeworks").map { it.asJsonObject.get("courseware_name").asString })
        val all = homeworkList(container, "全部")
        all.onRefresh()
        // Waits for the refreshed list; the new workathon is first, with both coursewares and 0 of
        // 2 finished.
        AppHarness.idleUntil { cards(all).size == 6 }
        assertTrue(texts(cards(all)[0]).containsAll(listOf("正数和负数 课时练习", "正数和负数 听力", "0 / 2")))
    }

    /** Taps the textbook row [name] of a chooser page's [list] and returns the screen the app opens for it, loaded. */
    private fun <T : TextbookChooseActivity> openTextbook(chooser: PublishCoursewareContainerActivity, list: View, name: String): Pair<Intent, T> {
        // Lays out the chooser so the textbook row exists before it is tapped.
        layOutScreen(chooser)
        AppHarness.visibleRow(list, name).performClick()
        val intent = AppHarness.nextStarted(chooser)!!
        val screen = AppHarness.start<T>(intent).get()
        AppHarness.settle()
        // Laid out, settled and laid out again, so rows that loaded after the first layout are
        // created too.
        layOutScreen(screen)
        AppHarness.settle()
        layOutScreen(screen)
        return intent to screen
    }

    /** Goes back from [screen] and hands its chosen coursewares back to [chooser]; returns the chooser's count. */
    private fun handBack(chooser: PublishCoursewareContainerActivity, intent: Intent, screen: TextbookChooseActivity): String {
        // Back sets the result; it then goes to the chooser through a Parcel and the chooser's
        // count is read.
        screen.onBackPressed()
        shadowOf(chooser).receiveResult(intent, shadowOf(screen).resultCode, parceled(shadowOf(screen).resultIntent))
        AppHarness.settle()
        return chooser.findViewById<TextView>(R.id.courseware_detail_text).text.toString()
    }

    @Test
    fun coursewaresChosenByUnitTextGroupingAndListWithAPaperPreviewReachThePublishingScreen() {
        val (main, container) = homeworkTab()
        val publish = publishFromTab(main, container, exam = false) as PublishMainActivity
        val (chooserIntent, chooser) = chooser(publish)
        val page = chooser.supportFragmentManager.fragments.filterIsInstance<TeacherWorkoutUnitModuleListFragment>().single()

        // by unit text, no unit picked yet: a tab per unit module, each unit's texts with their parts; a text's preview
        val (textIntent, byText) = openTextbook<PublishTextbookUnitTextActivity>(chooser, page.recyclerView, "章节导读")
        AppHarness.savePng(AppHarness.capture(byText), "teacher_publish_by_unit_text.png")
        // Each unit with its texts and their parts; the module's title ends the list, and the
        // choose buttons are left out.
        assertEquals(listOf("1.1 正数和负数", "正数和负数 导读", "预览", "听一听", "读一读", "1.2 有理数", "有理数 导读", "预览", "听一听", "第一章 有理数"),
            AppHarness.visibleTexts(byText.containerLayout).filter { it != "选择课件" })
        AppHarness.textView(byText.window.decorView, "预览").performClick()
        AppHarness.settle()
        val textPreview = byText.supportFragmentManager.findFragmentByTag("TeacherUnitTextPublishPreviewDialog") as androidx.fragment.app.DialogFragment
        pageLoaded(textPreview.dialog!!.window!!.decorView)
        assertEquals("<p>生活中的正数和负数。</p>", pageAnswers(textPreview.dialog!!.window!!.decorView, "unit_text_page.init").getString("content_html"))
        textPreview.dismiss()
        AppHarness.settle()
        // Chooses the 读一读 part of the first text.
        AppHarness.visibleRow(byText.window.decorView, "读一读").performClick()
        AppHarness.settle()
        // One item, estimated at 3 minutes.
        assertEquals("已选择 1 项, 预估时间 3 分 0 秒", byText.estimateTimeTextView.text.toString())
        // The chooser counts what the screen chose.
        assertEquals("已选择 1 项", handBack(chooser, textIntent, byText))

        // by grouping: a tab per grouping; a test paper's preview shows its questions from the backend
        val (groupIntent, byGroup) = openTextbook<PublishTextbookGroupingActivity>(chooser, page.recyclerView, "专题训练")
        AppHarness.savePng(AppHarness.capture(byGroup), "teacher_publish_by_grouping.png")
        // One tab per grouping: 基础 and 提高.
        assertEquals(listOf("基础", "提高"), tabTitles(byGroup.tabLayout))
        choose(byGroup, "专题一 基础训练")
        var row: View = AppHarness.textView(byGroup.window.decorView, "专题一 基础训练")
        while (row.findViewById<View>(R.id.teacher_preview_text) == null) row = row.parent as View
        row.findViewById<View>(R.id.teacher_preview_text).performClick()
        AppHarness.settle()
        // A test paper's preview is a different dialog, holding a single
        // CoursewarePreviewFragment.
        val preview = byGroup.supportFragmentManager.findFragmentByTag("TeacherTestPaperPublishPreviewDialog") as androidx.fragment.app.DialogFragment
        assertTrue(preview.childFragmentManager.fragments.single() is CoursewarePreviewFragment)
        layOut(preview.dialog!!.window!!.decorView)
        AppHarness.settle()
        // The paper's title, section and two choice questions with their options, as the backend
        // gives them.
        assertEquals(listOf("专题一 基础训练", "一、选择题", "1.  5 的相反数是 ( )", "A", "5", "B", "-5", "2.  -7 的相反数是 ( )", "A", "7", "B", "-7"),
            AppHarness.visibleTexts(preview.dialog!!.window!!.decorView))
        preview.dismiss()
        AppHarness.settle()
        // 2: one from the unit texts, one from the grouping.
        assertEquals("已选择 2 项", handBack(chooser, groupIntent, byGroup))

        // by courseware list, from the 综合 tab: a paper tapped twice is left out again
        val tabs = chooser.findViewById<com.google.android.material.tabs.TabLayout>(R.id.teacher_homework_tab_layout)
        assertEquals(listOf("同步", "综合", "学校", "我的"), tabTitles(tabs))
        tabs.getTabAt(1)!!.view.performClick()
        AppHarness.settle()
        val listPage = chooser.supportFragmentManager.fragments.filterIsInstance<PublishTextbookListFragment>().single()
        layOutScreen(chooser)
        // The 专题训练 textbook shows that one of its coursewares is chosen.
        assertEquals(listOf("拓展", "专题训练", "已选 1 项", "期末复习"), AppHarness.visibleTexts(listPage.recyclerView))
        val (listIntent, byList) = openTextbook<PublishTextbookCoursewareListActivity>(chooser, listPage.recyclerView, "期末复习")
        AppHarness.savePng(AppHarness.capture(byList), "teacher_publish_by_list.png")
        choose(byList, "期末模拟卷(一)")
        // The second tap unchooses 期末模拟卷(一), so it is not published.
        choose(byList, "期末模拟卷(一)")
        choose(byList, "期末模拟卷(二)")
        // 3 across all screens, each counted in the estimate.
        assertEquals("已选择 3 项, 预估时间 53 分 0 秒", byList.estimateTimeTextView.text.toString())
        assertEquals("已选择 3 项", handBack(chooser, listIntent, byList))

        chooser.findViewById<View>(R.id.courseware_selected_button).performClick()
        shadowOf(publish).receiveResult(chooserIntent, shadowOf(chooser).resultCode, parceled(shadowOf(chooser).resultIntent))
        AppHarness.settle()
        // The three chosen, each under its textbook's name.
        assertEquals(listOf("(章节导读)正数和负数 导读", "(专题训练)专题一 基础训练", "(期末复习)期末模拟卷(二)"),
            items(publish.coursewareRecycleView).map { it.findViewById<TextView>(R.id.teacher_publish_courseware_item_title).text.toString() })

        // published, the paper of the bank's questions is started by student1 and scored: of its two choices, the second is A
        publishWithDefaultDeadline(publish as PublishMainActivity)
        // Answering A on both pages gets question 2 right (7 is A) and question 1 wrong (-5 is B):
        // one of two, a result showing 50.
        val (_, score) = handIn(main, "专题一 基础训练", "A")
        assertTrue(score, score.contains("50"))
        val homework = backend.state.getAsJsonArray("workathons").last().asJsonObject.getAsJsonObject("workathon").getAsJsonArray("homeworks")
            .map { it.asJsonObject }.single { it.get("courseware_name").asString == "专题一 基础训练" }
        // Stored score 5: one right question of the two.
        assertEquals("5", TeacherHomeworkEndpoints.papersOf(backend, homework.get("id").asLong).single { it.get("student_id").asLong == 1L }.get("score").asString)
    }

    @Test
    fun anExamOfOneTestPaperIsPublishedThroughThePopupsExamMode() {
        val (main, container) = homeworkTab()
        val exam = publishFromTab(main, container, exam = true) as PublishExamMainActivity
        // Exam mode opens with an explanation dialog; it is shown after the looper has run 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        AppHarness.settle()
        val remind = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("考试模式说明", shadowOf(remind).title.toString())
        remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.savePng(AppHarness.capture(exam), "teacher_publish_exam.png")

        // nothing chosen: the screen names the paper, the deadline and the length as missing and sends nothing
        exam.publishButton.performClick()
        AppHarness.settle()
        // Paper, deadline and length are all named missing, and no POST goes out.
        assertEquals(listOf("尚未选择", "尚未设置", "尚未设置"),
            listOf(exam.workathonErrorText, exam.deadlineAtErrorText, exam.examTimeErrorText).map { it.text.toString() })
        assertFalse(backend.requests.any { it.startsWith("POST /v3/teachers/batch_workathons") })

        // the paper: chosen by unit, where an exam lists test papers only
        exam.increaseTextView.performClick()
        val chooserIntent = AppHarness.nextStarted(exam)!!
        val chooser = AppHarness.start<PublishCoursewareContainerActivity>(chooserIntent).get()
        AppHarness.idleUntil { chooser.supportFragmentManager.fragments.any { it is TeacherWorkoutUnitModuleListFragment && it.view != null } }
        AppHarness.settle()
        val (unitIntent, byUnit) = openTextbookByUnit(chooser, "第一章 有理数")
        // Only the test paper of the unit is listed; the listening text is not.
        assertEquals(listOf("1.1 正数和负数", "正数和负数 课时练习"), AppHarness.visibleTexts(byUnit.recycler).filter { it != "预览" })
        choose(byUnit, "正数和负数 课时练习")
        byUnit.onBackPressed()
        shadowOf(chooser).receiveResult(unitIntent, shadowOf(byUnit).resultCode, parceled(shadowOf(byUnit).resultIntent))
        AppHarness.settle()
        chooser.findViewById<View>(R.id.courseware_selected_button).performClick()
        shadowOf(exam).receiveResult(chooserIntent, shadowOf(chooser).resultCode, parceled(shadowOf(chooser).resultIntent))
        AppHarness.settle()
        // The exam shows the chosen paper's title.
        assertEquals("正数和负数 课时练习", exam.coursewareTitleText.text.toString())

        // its length from the picker, the deadline its default
        exam.examTimeSection.performClick()
        // Confirming the length picker with 确定 keeps its default, 10 minutes.
        AppHarness.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        assertEquals("10 分钟", exam.examTimeText.text.toString())
        exam.deadlineTimeItem.performClick()
        AppHarness.settle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        AppHarness.settle()
        exam.publishButton.performClick()
        AppHarness.idleUntil { ShadowDialog.getLatestDialog() is PublishSuccessDialog }
        val done = ShadowDialog.getLatestDialog() as PublishSuccessDialog
        assertEquals("已选择 1 个班级 共 2 个学生", done.studentNumberTextView.text.toString())
        done.confirmButton.performClick()
        AppHarness.settle()
        assertTrue(exam.isFinishing)

        val created = backend.state.getAsJsonArray("workathons").last().asJsonObject
        // An exam is stored with stage "classroom".
        assertEquals("classroom", created.getAsJsonObject("workathon").get("stage").asString)
        val homework = created.getAsJsonObject("workathon").getAsJsonArray("homeworks").single().asJsonObject
        assertEquals("正数和负数 课时练习", homework.get("courseware_name").asString)
        // exam_time is in seconds: 10 minutes is 600.
        assertEquals(600, homework.get("exam_time").asInt)
        assertEquals(2, created.getAsJsonArray("workathoners").size())
    }

    @Test
    fun aStudentsSubmittedRecordingIsPlayedFromTheSummary() {
        // the recording plays 3 seconds on the device's media player, which notes what it was given
        val played = java.util.concurrent.CopyOnWriteArrayList<DataSource>()
        // Each data source given to the player is added to played; the provider gives every clip
        // 3000 ms, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(3000, 0) }
        val (main, container) = homeworkTab()
        val detail = openHomework(main, container, "课文跟读 正数和负数")
        val summary = selectTab(detail, "摘要")
        // 李小红 has not finished: her cell opens nothing
        tappable(summary, "李小红").performClick()
        AppHarness.settle()
        // No screen started for a student who has not finished.
        assertEquals(null, AppHarness.nextStarted(detail))
        tappable(summary, "张小明").performClick()
        val repeat = AppHarness.start<RepeatTextActivity>(AppHarness.nextStarted(detail)!!).get()
        // The recording screen asks for the paper's submitted records; the page is answered only
        // after that.
        AppHarness.idleUntil { backend.requests.contains("GET /v3/teachers/homework_papers/1643/speakable_records/submitted") }
        val screen = repeat.window.decorView
        pageLoaded(screen)
        // the page answers with the text's clips, as its script reads them from the content
        val init = pageAnswers(screen, "repeat_text_page.init", "[{\"position\":\"p1\",\"time\":0,\"duration\":3.5,\"content\":\"正数和负数\"}]")
        assertEquals("<p>正数和负数</p>", init.getString("content_html"))
        assertEquals("85", init.getJSONArray("entries").getJSONObject(0).getString("score"))
        val panel = repeat.layout.getChildAt(0) as AudioEvaluatorPanel
        assertEquals("点击按钮播放录音", panel.evaluatorPrompt.text.toString())
        // The screen shows the heading, 85% and the time used.
        assertTrue(AppHarness.visibleTexts(screen).toString(), AppHarness.visibleTexts(screen).containsAll(listOf("课本跟读", "85%", "所用时间: 5:00")))

        panel.evaluatorControlButton.performClick()
        // Waits until playback has started and the button is usable again.
        AppHarness.idleUntil { panel.evaluatorPrompt.text.toString() == "正在播放录音" && panel.evaluatorControlButton.isEnabled }
        AppHarness.savePng(AppHarness.capture(repeat), "teacher_recording.png")
        // One of one recording.
        assertEquals("1/1", panel.evaluatorCount.text.toString())
        // The player was given the recording's URL from the backend.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:18090/media/records/1675.mp3"), played.last())
        // 4 s is longer than the 3 s clip, so the player reaches its end and the prompt returns to
        // its start text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        AppHarness.settle()
        assertEquals("played to its end", "点击按钮播放录音", panel.evaluatorPrompt.text.toString())

        // the read-aloud homework: 张小明's reading, on its own screen
        repeat.finish()
        detail.finish()
        val speechDetail = openHomework(main, container, "课文朗读 数轴")
        // 李小红 finished it without a recording: her screen opens with her time and nothing to play, not an error
        tappable(selectTab(speechDetail, "摘要"), "李小红").performClick()
        val none = AppHarness.start<SpeechTextActivity>(AppHarness.nextStarted(speechDetail)!!).get()
        AppHarness.idleUntil { backend.requests.contains("GET /v3/teachers/homework_papers/1646/speakable_records/submitted") }
        pageLoaded(none.window.decorView)
        // No clips for a reading without a recording.
        pageAnswers(none.window.decorView, "repeat_text_page.init", "[]")
        // The panel still appears, with her time.
        assertTrue(AppHarness.idleUntil { none.layout.getChildAt(0) is AudioEvaluatorPanel })
        assertTrue(AppHarness.visibleTexts(none.window.decorView).toString(), AppHarness.visibleTexts(none.window.decorView).contains("所用时间: 2:30"))
        // The screen stays open instead of failing.
        assertFalse(none.isFinishing)
        none.finish()

        tappable(selectTab(speechDetail, "摘要"), "张小明").performClick()
        val speech = AppHarness.start<SpeechTextActivity>(AppHarness.nextStarted(speechDetail)!!).get()
        AppHarness.idleUntil { backend.requests.contains("GET /v3/teachers/homework_papers/1645/speakable_records/submitted") }
        pageLoaded(speech.window.decorView)
        assertEquals("<p>数轴</p>", pageAnswers(speech.window.decorView, "repeat_text_page.init", "[]").getString("content_html"))
        val speechPanel = speech.layout.getChildAt(0) as AudioEvaluatorPanel
        speechPanel.evaluatorControlButton.performClick()
        AppHarness.idleUntil { speechPanel.evaluatorPrompt.text.toString() == "正在播放录音" && speechPanel.evaluatorControlButton.isEnabled }
        // The reading's own recording is played.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:18090/media/records/2401.mp3"), played.last())
    }
}
