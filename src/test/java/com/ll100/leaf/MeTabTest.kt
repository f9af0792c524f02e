/*
 * Drives the me tab of signed-in students and a teacher under Robolectric, from the tab tap
 * through the activities it starts, and asserts on visible texts, started intents and the requests
 * and state the backend records. Robolectric records a started activity without launching it, so
 * the helpers take the next intent an activity started, launch it through AppHarness.start and
 * settle the main looper; back then passes the child's result code and intent to its parent by
 * hand. Every test signs in first, against a backend started before and stopped after it. Screens
 * are laid out at the configured 360 by 640 dp xhdpi size before their texts are read, and some
 * are saved as PNG files.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.account.AboutPermissionsActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.school.TeacherListActivity
import com.ll100.leaf.ui.others.PageActivity
import com.ll100.leaf.ui.student_me.MemberInfoActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.base.AppComponents
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.ui.student_taught.StudentStudyActivity
import com.ll100.leaf.ui.student_taught.StudentStudyFragment
import com.ll100.leaf.ui.student_taught.TextbookByUnitActivity
import com.ll100.stub.StubBackend
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The me tab itself: settings, notices, membership and orders, the classes (student's and teacher's view). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MeTabTest {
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
     * Taps item, by default the student's me item, and returns the first fragment whose simple
     * class name is MainContainerFragment; matching by name lets one helper find both the student
     * and the teacher container, which share that name.
     */
    private fun meFragment(main: Activity, item: Int = R.id.student_me): Fragment {
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(item).performClick()
        AppHarness.settle()
        return (main as FragmentActivity).supportFragmentManager.fragments.first { it.javaClass.simpleName == "MainContainerFragment" }
    }

    /** taps the view [id] in [root] and starts the activity the app starts for it from [from] */
    private fun <T : Activity> open(from: Activity, root: View, id: Int): Pair<T, Intent> {
        root.findViewById<View>(id).performClick()
        var next: Intent? = null
        // nextStarted is polled inside idleUntil because the tap may start the activity only after
        // queued or background work; if nothing is started before idleUntil gives up, next stays
        // null and next!! throws.
        AppHarness.idleUntil { next = AppHarness.nextStarted(from); next != null }
        // The intent is returned with the activity so that back can later deliver the child's
        // result to the parent that started it.
        return AppHarness.start<T>(next!!).get().also { AppHarness.settle() } to next!!
    }

    /** taps row [index] of [list] and starts what it opens from [from] */
    private fun <T : Activity> openRow(from: Activity, list: RecyclerView, index: Int): Pair<T, Intent> {
        // The parent is captured first so the list's rows are laid out at screen size;
        // getChildAt(index) counts attached child views, not adapter positions.
        AppHarness.capture(from)
        list.getChildAt(index).performClick()
        var next: Intent? = null
        AppHarness.idleUntil { next = AppHarness.nextStarted(from); next != null }
        return AppHarness.start<T>(next!!).get().also { AppHarness.settle() } to next!!
    }

    /** the texts [root] shows, laid out as on the screen of [activity] */
    private fun shown(activity: Activity, root: View): List<String> {
        AppHarness.capture(activity)
        return AppHarness.visibleTexts(root)
    }

    /** presses back on [child] and hands its result to [parent], which started it with [intent] */
    private fun back(parent: Activity, child: Activity, intent: Intent) {
        child.onBackPressed()
        // Robolectric does not route a finished child's result to its parent, so the child's
        // result code and intent are handed over here, which lets the parent run its result
        // handling as it would on a device.
        shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        AppHarness.settle()
    }

    @Test
    fun settingsOpenTheAppStoreTheNotificationSettingsAndThePermissionsPage() {
        val main = AppHarness.signIn("student1", "secret1")
        // Opens the settings from the student's me tab; the intent that started it is not needed
        // here.
        val (settings, _) = open<SettingActivity>(main, meFragment(main).requireView(), R.id.student_container_setting)
        val screen = settings.window.decorView
        AppHarness.savePng(AppHarness.capture(settings), "settings.png")
        // Texts that start with the version prefix are left out, so the expected list does not
        // depend on that row.
        assertEquals("each row and switch shows its word; the teachers' switch is not a student's",
            listOf("设置", "去应用市场评分", "护眼模式", "客户端权限", "隐私政策", "消息通知", "已开启", "退出登录"),
            AppHarness.visibleTexts(screen).filter { !it.startsWith("版本") })
        AppHarness.clickText(screen, "去应用市场评分")
        // The store and system screens are checked only as started intents and are never launched.
        val store = AppHarness.nextStarted(settings)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.ll100.bang_math", store.dataString)
        AppHarness.clickText(screen, "消息通知")
        val notifications = AppHarness.nextStarted(settings)!!
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.action)
        // The notification settings intent names the app through the package extra, so the extra
        // must equal the running package.
        assertEquals(settings.packageName, notifications.getStringExtra("android.provider.extra.APP_PACKAGE"))
        AppHarness.clickText(screen, "隐私政策")
        assertEquals(PageActivity::class.java.name, AppHarness.nextStarted(settings)!!.component!!.className)
        AppHarness.clickText(screen, "客户端权限")
        // Only the permissions page is launched, so its texts can be read and a picture of it
        // saved.
        val permissions = AppHarness.start<AboutPermissionsActivity>(AppHarness.nextStarted(settings)!!).get().also { AppHarness.settle() }
        val texts = shown(permissions, permissions.window.decorView)
        // On failure the message is the whole text list; the permission explanations are expected
        // in the last text, one per line.
        assertTrue(texts.toString(), texts.contains("客户端权限") && texts.last().startsWith("相机: 拍摄头像和作答照片\n麦克风: 跟读、朗读时录音评分"))
        AppHarness.savePng(AppHarness.capture(permissions), "about-permissions.png")
    }

    @Test
    fun noticesAreListedOpenedAndMarkedReadAndTheMeTabBadgeGoesAway() {
        val main = AppHarness.signIn("student1", "secret1")
        val tabs = main.findViewById<BottomNavigationView>(R.id.main_tab)
        // The me item carries a badge while the student has unread notices.
        assertNotNull(tabs.getBadge(R.id.student_me))
        val me = meFragment(main)
        val unread = me.requireView().findViewById<RecyclerView>(R.id.student_container_broadcast_recycle_view)
        // The tab's list shows each unread notice as kind, title and date, with the newer notice
        // first.
        assertEquals(listOf("[活动]", "家长会通知", "2026-11-05", "[通知]", "期中考试安排", "2026-11-02"), shown(main, unread))

        val (list, listIntent) = open<NoticesListActivity>(main, me.requireView(), R.id.student_container_broadcast_total)
        val rows = list.findViewById<RecyclerView>(R.id.broadcast_list_recycle)
        AppHarness.idleUntil { rows.adapter?.itemCount == 2 }
        // Pairs of row index and notice id: row 1 is notice 1201 and row 0 is 1202, so the list
        // shows 1202 first; each opening must send its PUT mark-as-read request before back is
        // pressed.
        for ((index, id) in listOf(1 to 1201, 0 to 1202)) {
            val (detail, detailIntent) = openRow<NoticesDetailActivity>(list, rows, index)
            AppHarness.idleUntil { backend.requests.contains("PUT /v3/account/notices/$id/mark_as_read") }
            if (id == 1201) {
                // Only the first notice opened has its title, date, body and signature checked and
                // is saved as a picture.
                assertTrue(shown(detail, detail.window.decorView).containsAll(listOf("期中考试安排", "2026-11-02", "期中考试定于下周三上午举行, 请同学们带好文具。", "王老师")))
                AppHarness.savePng(AppHarness.capture(detail), "notice-detail.png")
            }
            back(list, detail, detailIntent)
        }
        // a notice that is gone: its load fails, and back still leaves the screen
        val gone = AppHarness.start<NoticesDetailActivity>(Intent(list, NoticesDetailActivity::class.java).putExtra("noticeId", 9999L)).get()
        AppHarness.settle()
        gone.onBackPressed()
        assertTrue(gone.isFinishing)
        // Returning from the list to the main screen is what lets the main screen update the
        // badge; the wait then expects the badge gone and the backend's unread count at zero.
        back(main, list, listIntent)
        AppHarness.idleUntil { tabs.getBadge(R.id.student_me) == null }
        assertEquals(0, backend.user(1).getAsJsonObject("account").getAsJsonObject("student_extra").get("unreaded_notices_count").asInt)
        val placeholder = me.requireView().findViewById<View>(R.id.student_container_without_notices_layout)
        // With no unread notices the placeholder replaces the list; the result of idleUntil is
        // asserted, so a timeout fails here.
        assertTrue(AppHarness.idleUntil { placeholder.visibility == View.VISIBLE && unread.visibility == View.GONE })
    }

    @Test
    fun memberInfoShowsTheMembershipsAndTheOrdersButNotPendingOnes() {
        val main = AppHarness.signIn("student5", "secret1203")
        val me = meFragment(main)
        val memberships = me.requireView().findViewById<RecyclerView>(R.id.member_ship_recycle)
        assertTrue(me.requireView().findViewById<View>(R.id.student_vip_info_layout).isShown)
        // Before the grant the student has one membership.
        assertEquals(listOf("数学会员", "2026年06月30日"), shown(main, memberships))

        // the parent pays: the backend grants the membership, and a pull on the me tab shows it
        // it ends at midnight in China's zone, where the device is: the last day shown is the 31st, not the 30th
        backend.grantMembership(1203, "math", "2099-12-31T00:00:00+08:00")
        (me as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppHarness.idleUntil { memberships.adapter?.itemCount == 2 }
        // The new membership is listed before the older one.
        assertEquals(listOf("会员", "2099年12月31日", "数学会员", "2026年06月30日"), shown(main, memberships))

        val (info, _) = open<MemberInfoActivity>(main, me.requireView(), R.id.member_detail_button)
        val orders = info.findViewById<RecyclerView>(R.id.vip_achieve_list)
        // Orders load after the screen opens, so the test waits for exactly two rows.
        AppHarness.idleUntil { orders.adapter?.itemCount == 2 }
        val texts = shown(info, orders)
        assertTrue(texts.toString(), texts.containsAll(listOf("数学会员 半年", "已完成", "数学会员 一年", "家长代付", "已付款")))
        // Each of the two orders shows a quantity of one.
        assertEquals(2, texts.count { it == "x 1" })
        // The membership dates on this screen match those on the me tab.
        assertEquals(listOf("会员", "2099年12月31日", "数学会员", "2026年06月30日"), shown(info, info.findViewById(R.id.member_date_recycle)))
        AppHarness.savePng(AppHarness.capture(info), "member-info.png")
    }

    @Test
    fun studentOpensTheClassWithItsTeachersClassmatesAndNotices() {
        val main = AppHarness.signIn("student1", "secret1")
        val me = meFragment(main).requireView()
        val classes = me.findViewById<RecyclerView>(R.id.student_container_clazz_list)
        // The student is in exactly one class; its row appears only after the class list loads,
        // hence the wait.
        AppHarness.idleUntil { classes.adapter?.itemCount == 1 }
        assertEquals(listOf("七年级(1)班"), shown(main, classes))
        val (clazz, _) = openRow<ClazzActivity>(main, classes, 0)
        val notices = clazz.findViewById<RecyclerView>(R.id.clazz_detail_notices_recycle_view)
        AppHarness.idleUntil { notices.adapter?.itemCount == 2 }
        assertTrue(shown(clazz, notices).containsAll(listOf("家长会通知", "期中考试安排")))
        // A student gets no control for creating a class notice; the teacher's test expects it
        // visible.
        assertEquals(View.GONE, clazz.findViewById<View>(R.id.clazz_detail_create_notice_layout).visibility)

        val (teachers, _) = open<TeacherListActivity>(clazz, clazz.window.decorView, R.id.teacher_clazz_detail_clazz_item_teachers)
        val teacherRows = teachers.findViewById<RecyclerView>(R.id.studentship_list)
        AppHarness.idleUntil { teacherRows.adapter?.itemCount == 2 }
        // Each teacher row shows a name followed by the subject taught.
        assertEquals(listOf("王老师", "教授学科: 数学", "陈老师", "教授学科: 英语"), shown(teachers, teacherRows))
        AppHarness.savePng(AppHarness.capture(teachers), "teacher-list.png")

        val (students, _) = open<StudentListActivity>(clazz, clazz.window.decorView, R.id.teacher_clazz_detail_clazz_item_students)
        val studentRows = students.findViewById<RecyclerView>(R.id.studentship_list)
        AppHarness.idleUntil { studentRows.adapter?.itemCount == 2 }
        // Student rows show more texts than names; keeping only three-character texts leaves the
        // two names, so a name of any other length would be dropped here.
        assertEquals(listOf("张小明", "李小红"), shown(students, studentRows).filter { it.length == 3 })

        // Row 1 of the class's notice list opens the notice whose body is checked next.
        val (detail, _) = openRow<NoticesDetailActivity>(clazz, notices, 1)
        assertTrue(shown(detail, detail.window.decorView).contains("期中考试定于下周三上午举行, 请同学们带好文具。"))
        // The class screens must have loaded through the student endpoints for class 11.
        assertTrue(backend.requests.containsAll(listOf("GET /v3/students/clazzes/11/notices", "GET /v3/students/clazzes/11/teacherships",
            "GET /v3/students/clazzes/11/studentships")))
    }

    @Test
    fun teacherOpensTheClassFromTheTeacherMeTab() {
        val main = AppHarness.signIn("teacher1", "secret3")
        // The teacher's me item opens the teacher container, which the helper finds by the shared
        // simple name.
        val me = meFragment(main, R.id.teacher_me).requireView()
        val classes = me.findViewById<RecyclerView>(R.id.student_container_clazz_list)
        AppHarness.idleUntil { classes.adapter?.itemCount == 1 }
        val (clazz, _) = openRow<ClazzActivity>(main, classes, 0)
        val notices = clazz.findViewById<RecyclerView>(R.id.clazz_detail_notices_recycle_view)
        AppHarness.idleUntil { notices.adapter?.itemCount == 2 }
        assertEquals(View.VISIBLE, clazz.findViewById<View>(R.id.clazz_detail_create_notice_layout).visibility)
        val (teachers, _) = open<TeacherListActivity>(clazz, clazz.window.decorView, R.id.teacher_clazz_detail_clazz_item_teachers)
        val teacherRows = teachers.findViewById<RecyclerView>(R.id.studentship_list)
        AppHarness.idleUntil { teacherRows.adapter?.itemCount == 2 }
        assertEquals(listOf("王老师", "教授学科: 数学", "陈老师", "教授学科: 英语"), shown(teachers, teacherRows))
        assertTrue(backend.requests.containsAll(listOf("GET /v3/teachers/clazzes/11/notices", "GET /v3/teachers/clazzes/11/teacherships")))
        // A teacher must not make any request to the student class endpoints.
        assertNull(backend.requests.firstOrNull { it.startsWith("GET /v3/students/clazzes") })
    }

    @Test
    fun anUnpaidStudentAsksAParentToPayFromAGatedScreen() {
        (RuntimeEnvironment.getApplication() as AppComponents).repository.config.setProperty("WECHAT_BIND", "true")
        val main = AppHarness.signIn("student5", "secret1203") as FragmentActivity
        // single fails unless the main screen holds exactly one study fragment.
        val study = main.supportFragmentManager.fragments.filterIsInstance<StudentStudyFragment>().single()
        // A null adapter counts as zero: Kotlin reads this as (itemCount ?: 0) > 0, so a missing
        // adapter keeps the wait going just like an empty one.
        AppHarness.idleUntil { study.subjectRecycleView.adapter?.itemCount ?: 0 > 0 }
        AppHarness.settle()
        AppHarness.clickText(study.requireView(), "数学")
        // Tapping the subject starts the textbook screen, which follow launches.
        val book = follow<StudentStudyActivity>(main)
        AppHarness.idleUntil { book.moreRecycleView.adapter != null }
        AppHarness.settle()
        AppHarness.clickText(book.window.decorView, "第十一章 三角形")
        val byUnit = follow<TextbookByUnitActivity>(book)
        AppHarness.idleUntil { byUnit.viewPager.adapter != null }
        AppHarness.settle()
        // This item is gated for the unpaid student: instead of opening a screen it shows the
        // parent reminder dialog.
        AppHarness.clickText(byUnit.window.decorView, "三角形 听写")
        AppHarness.settle()
        val reminder = ShadowDialog.getLatestDialog() as AccountReminderDialog
        val window = reminder.window!!.decorView
        assertTrue(AppHarness.visibleTexts(window).containsAll(listOf("通知家长", "如何绑定家长微信?", "发送通知", "暂不通知")))
        // The dialog window is measured at exactly 720 px wide and at most 1280 px high, which is
        // 360 by 640 dp at the xhdpi factor of 2, so the saved picture has the screen's width.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
        AppHarness.savePng(android.graphics.Bitmap.createBitmap(window.width, window.height, android.graphics.Bitmap.Config.ARGB_8888)
            .also { window.draw(android.graphics.Canvas(it)) }, "reminder-dialog.png")
        // The gated item started no activity.
        assertNull(AppHarness.nextStarted(byUnit))
        reminder.actionButton.performClick()
        // Sending the notice ends in an alert with the confirmation message, which may appear only
        // after the request returns, hence the wait.
        AppHarness.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message?.toString() == "已通知家长" }
        assertEquals("已通知家长", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // single requires the backend to hold exactly one introduction, sent for this student and
        // carrying a ticket code.
        val sent = backend.state.getAsJsonArray("introductions").single().asJsonObject
        assertEquals(1203L, sent.get("user_id").asLong)
        assertNotNull(sent.get("ticket_code"))
        AppHarness.clickText(window, "暂不通知")
        // The dismiss text closes the reminder.
        assertTrue(!reminder.isShowing)
    }

    /**
     * Launches whatever from started next, like open but without a tap; it throws if nothing is
     * started before idleUntil gives up.
     */
    private fun <T : Activity> follow(from: Activity): T {
        var next: Intent? = null
        AppHarness.idleUntil { next = AppHarness.nextStarted(from); next != null }
        return AppHarness.start<T>(next!!).get().also { AppHarness.settle() }
    }
}
