/*
 * Robolectric tests that drive the teacher's class screens against a stub backend started before
 * each test and stopped after it. Each test signs in as teacher1, opens class 七年级(1)班 from the me
 * tab, and then moves from screen to screen by reading the intent the current activity started and
 * launching it explicitly. When a screen finishes, its result is handed back to the screen that
 * opened it with receiveResult or returnResult, so that screen can refresh. The tests check both
 * what is visible and what the backend recorded: its request log, its stored users and its
 * notices.
 */
package com.ll100.leaf

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.school.AccountListActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.AddStudentSuccessActivity
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.ll100.leaf.ui.teacher_clazz.UpdateStudentNameActivity
import android.content.DialogInterface
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.ll100.leaf.ui.teacher_me.MainContainerFragment
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The teacher's classes, from the me tab: students and notices. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeacherClazzTest {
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
     * Reads only the activity's own window; a dialog has a window of its own, so the password
     * dialog's texts are read from that window instead.
     */
    private fun texts(activity: Activity) = AppHarness.visibleTexts(activity.window.decorView)

    /** the screen that the class screen's [item] opens, once it shows [shown] */
    private inline fun <reified T : Activity> fromClazz(item: Int, shown: String): T {
        // Every call signs in again and reopens the class screen, so each test starts from the me
        // tab.
        val clazz = clazz()
        clazz.findViewById<View>(item).performClick()
        // The list loads asynchronously from the backend, so this waits until a known row such as
        // 李小红 is visible; later assertions then see the loaded data.
        return AppHarness.start<T>(AppHarness.nextStarted(clazz)!!).get().also { list -> AppHarness.idleUntil { shown in texts(list) } }
    }

    /** the class screen of 七年级(1)班, from the me tab */
    private fun clazz(): ClazzActivity {
        // The cast holds because the signed-in main screen hosts fragments, which are looked up
        // through its supportFragmentManager.
        val main = AppHarness.signIn("teacher1", "secret3") as FragmentActivity
        main.findViewById<View>(R.id.teacher_me).performClick()
        // single() throws unless exactly one MainContainerFragment is attached, so a missing or
        // duplicated me tab fails here.
        val me = main.supportFragmentManager.fragments.filterIsInstance<MainContainerFragment>().single().view!!
        // Waits for another class's name to appear, which shows the class list has loaded before
        // 七年级(1)班 is clicked.
        AppHarness.idleUntil { "七年级(2)班" in AppHarness.visibleTexts(me) }
        AppHarness.clickText(me, "七年级(1)班")
        val clazz = AppHarness.start<ClazzActivity>(AppHarness.nextStarted(main)!!).get()
        AppHarness.settle()
        return clazz
    }

    @Test
    fun teacherAddsAStudentToHerClass() {
        val list = fromClazz<StudentListActivity>(R.id.teacher_clazz_detail_clazz_item_students, "李小红")
        assertTrue(texts(list).contains("张小明"))
        AppHarness.savePng(AppHarness.capture(list), "teacher-student-list.png")

        AppHarness.clickText(list.window.decorView, "新增学生")
        val add = AppHarness.start<AddStudentActivity>(AppHarness.nextStarted(list)!!).get()
        // no name: the form says so and nothing is sent
        add.findViewById<View>(R.id.submit_button).performClick()
        // An empty name must show the error view and send no POST to any class path; the request
        // log is checked by prefix to prove that.
        AppHarness.settle()
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.error_message_view).visibility)
        assertEquals(false, backend.requests.any { it.startsWith("POST /v3/teachers/clazzes/") })

        add.findViewById<EditText>(R.id.user_change_name_et).setText("赵小刚")
        add.findViewById<View>(R.id.submit_button).performClick()
        // Submitting goes through the backend asynchronously, so this polls until the form has
        // started its next screen.
        var next: android.content.Intent? = null
        AppHarness.idleUntil { next = AppHarness.nextStarted(add); next != null }
        val success = AppHarness.start<AddStudentSuccessActivity>(next!!).get()
        AppHarness.settle()
        // The newly created student is the last user the backend stored; her generated authcode is
        // expected both on the success screen and as her password.
        val student = backend.users().last()
        val authcode = student.get("authcode").asString
        assertTrue(texts(success).containsAll(listOf("赵小刚", authcode)))
        AppHarness.savePng(AppHarness.capture(success), "teacher-add-student-success.png")
        // the new student is one of the class's, and signs in with the code shown
        assertEquals(11L, student.getAsJsonObject("account").getAsJsonObject("student_extra").getAsJsonObject("primary_clazz").get("id").asLong)
        assertEquals(authcode, student.get("password").asString)
        // the publishing side's class list counts her among the class's students
        val clazzes = AppHarness.start<ClazzListActivity>(android.content.Intent(success, ClazzListActivity::class.java)).get()
        // idleUntil's result is asserted directly, and the current texts serve as the failure
        // message so a mismatch shows what was on screen.
        assertTrue(texts(clazzes).toString(), AppHarness.idleUntil { "0 / 3" in texts(clazzes) })
    }
    @Test
    fun teacherResetsAStudentsPasswordRenamesAndRemovesHer() {
        val list = fromClazz<StudentListActivity>(R.id.teacher_clazz_detail_clazz_item_students, "李小红")
        // the class's account list opens the tapped student too
        val accounts = AppHarness.start<AccountListActivity>(android.content.Intent(list, AccountListActivity::class.java).putExtra("clazz", list.intent.getSerializableExtra("clazz"))).get()
        AppHarness.idleUntil { "李小红" in texts(accounts) }
        AppHarness.clickText(accounts.window.decorView, "李小红")
        val fromAccounts = AppHarness.start<StudentDetailActivity>(AppHarness.nextStarted(accounts)!!).get()
        AppHarness.settle()
        assertTrue(texts(fromAccounts).containsAll(listOf("李小红", "S0000002")))
        // Closes this detail screen so the next one is opened from the student list instead.
        fromAccounts.finish()
        AppHarness.clickText(list.window.decorView, "李小红")
        // This intent is kept because the removal result at the end is delivered to the list
        // against it.
        val opened = AppHarness.nextStarted(list)!!
        val detail = AppHarness.start<StudentDetailActivity>(opened).get()
        AppHarness.settle()
        assertTrue(texts(detail).containsAll(listOf("李小红", "S0000002")))
        AppHarness.savePng(AppHarness.capture(detail), "teacher-student-detail.png")

        // a new password, shown once; the old one no longer works
        detail.findViewById<View>(R.id.student_item_name).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirmation the reset runs asynchronously; the dialog that shows the new password
        // only becomes the latest dialog once the reset finishes.
        AppHarness.idleUntil { ShadowDialog.getLatestDialog() is com.ll100.leaf.ui.teacher_clazz.ResetPasswordDialog }
        // User 2 is the student on this detail screen; the test expects her stored password to
        // change from secret2 and to appear in the dialog next to S0000002.
        val password = backend.user(2).get("password").asString
        assertTrue(password != "secret2")
        assertTrue(AppHarness.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("S0000002", password)))
        ShadowDialog.getLatestDialog().dismiss()

        // a new name
        detail.findViewById<View>(R.id.student_item_avatar).performClick()
        val rename = AppHarness.nextStarted(detail)!!
        val update = AppHarness.start<UpdateStudentNameActivity>(rename).get()
        update.findViewById<EditText>(R.id.user_change_name_et).setText("李小丽")
        update.findViewById<View>(R.id.submit_button).performClick()
        AppHarness.idleUntil { update.isFinishing }
        // Gives the rename screen's result to the detail screen so it redraws with the new name.
        shadowOf(detail).receiveResult(rename, shadowOf(update).resultCode, shadowOf(update).resultIntent)
        assertTrue(texts(detail).contains("李小丽"))
        assertEquals("李小丽", backend.user(2).getAsJsonObject("account").get("name").asString)

        // out of the class: gone from the list
        AppHarness.clickText(detail.window.decorView, "移除学生")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the removal finishes the detail screen; its result then goes back to the list
        // through the intent kept above.
        AppHarness.idleUntil { detail.isFinishing }
        shadowOf(list).receiveResult(opened, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        AppHarness.settle()
        // The prefix 李小 matches both the old and the new name, so neither may remain while 张小明
        // stays.
        assertEquals(false, texts(list).any { it.startsWith("李小") })
        assertTrue(texts(list).contains("张小明"))
        assertEquals(false, backend.user(2).getAsJsonObject("account").getAsJsonObject("student_extra").has("primary_clazz"))
    }

    /** the class's notices, newest first; one is published, another edited from its detail. */
    @Test
    fun teacherPublishesAndEditsClassNotices() {
        // The notices list opens from the class screen's notice count and waits until 期中考试安排 is
        // listed.
        val list = fromClazz<NoticesListActivity>(R.id.clazz_detail_notices_total, "期中考试安排")
        // Keeps only the four known titles, in screen order, so each assertion checks both which
        // notices exist and how they are ordered.
        fun titles() = texts(list).filter { it in listOf("秋季运动会报名", "家长会通知", "家长会改期", "期中考试安排") }
        // Before publishing: two notices, with 家长会通知 above 期中考试安排.
        assertEquals(listOf("家长会通知", "期中考试安排"), titles())

        AppHarness.clickText(list.window.decorView, "发布公告")
        val create = AppHarness.nextStarted(list)!!
        val form = AppHarness.start<CreateNoticeActivity>(create).get()
        form.titleEditText.setText("秋季运动会报名")
        form.contentEditText.setText("请于周五前向班长报名。")
        form.actionButton.performClick()
        AppHarness.idleUntil { form.isFinishing }
        // The result is handed back by hand and the list is refreshed explicitly, so the new
        // notice appears at the top.
        AppHarness.returnResult(list, create, form)
        list.onRefresh()
        AppHarness.settle()
        assertEquals(listOf("秋季运动会报名", "家长会通知", "期中考试安排"), titles())

        // Remembered so the test can later prove that opening the notice shows no new dialog.
        val shown = ShadowDialog.getLatestDialog()
        AppHarness.clickText(list.window.decorView, "家长会通知")
        val opened = AppHarness.nextStarted(list)!!
        val detail = AppHarness.start<NoticesDetailActivity>(opened).get()
        AppHarness.settle()
        // Opening the detail screen marks the notice as read, which shows up as a PUT for notice
        // 1202 in the request log.
        assertTrue(backend.requests.contains("PUT /v3/account/notices/1202/mark_as_read"))
        assertTrue("no alert over the notice", ShadowDialog.getLatestDialog() === shown)
        AppHarness.clickText(detail.window.decorView, "编辑")
        val editing = AppHarness.nextStarted(detail)!!
        val edit = AppHarness.start<EditNoticeActivity>(editing).get()
        edit.titleEditText.setText("家长会改期")
        edit.actionButton.performClick()
        AppHarness.idleUntil { edit.isFinishing }
        // Results are passed back in order, from edit to detail and then from detail to list, and
        // that is how the list comes to show the edited title.
        AppHarness.returnResult(detail, editing, edit)
        AppHarness.returnResult(list, opened, detail)
        assertEquals(listOf("秋季运动会报名", "家长会改期", "期中考试安排"), titles())
        // Maps each stored notice's title to its content; editing only the title must keep 家长会通知's
        // original content under the new title 家长会改期.
        val stored = backend.state.getAsJsonArray("notices").map { it.asJsonObject }.associate { it.get("title").asString to it.get("content").asString }
        assertEquals("本周五下午三点在本班教室召开家长会。", stored["家长会改期"])
        assertEquals("请于周五前向班长报名。", stored["秋季运动会报名"])
    }
}
