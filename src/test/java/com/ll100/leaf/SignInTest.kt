package com.ll100.leaf

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.stub.StubBackend
import io.sentry.Sentry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

/** Signing in and out through the app's own screens, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun signIn(login: String, password: String) = AppHarness.submitSignIn(login, password)

    private fun menuSize(activity: android.app.Activity) = activity.findViewById<BottomNavigationView>(R.id.main_tab).menu.size()

    @Test
    fun studentSignsInToTheStudentTabs() {
        val (_, next) = signIn("student1", "secret1")
        assertEquals(StudentMainActivity::class.java.name, next!!.component!!.className)
        val main = AppHarness.start<StudentMainActivity>(next).get()
        AppHarness.settle()
        assertEquals("no live membership: the error-bag tab stays out", 3, menuSize(main))
        assertTrue(backend.requests.indexOf("POST /v3/access_token") < backend.requests.lastIndexOf("GET /v3/account"))
    }

    @Test
    fun teacherSignsInToTheTeacherTabs() {
        val (_, next) = signIn("teacher1", "secret3")
        assertEquals(TeacherMainActivity::class.java.name, next!!.component!!.className)
        val main = AppHarness.start<TeacherMainActivity>(next).get()
        AppHarness.settle()
        assertEquals(5, menuSize(main))
    }

    @Test
    fun wrongPasswordShowsTheMessageAndStays() {
        val (session, next) = signIn("student1", "wrong")
        assertEquals(null, next)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("用户名或密码无效.", shadowOf(dialog).message.toString())
        assertTrue(session.findViewById<Button>(R.id.session_button_login).isEnabled)
    }

    @Test
    fun storedSessionLaunchesStraightIntoTheMainScreenAndSignOutReturnsToSignIn() {
        val (_, next) = signIn("teacher1", "secret3")
        AppHarness.start<TeacherMainActivity>(next!!).get()
        AppHarness.settle()

        val relaunched = AppHarness.launch()
        assertTrue(relaunched is TeacherMainActivity)

        val settings = AppHarness.start<SettingActivity>(Intent(RuntimeEnvironment.getApplication(), SettingActivity::class.java)).get()
        assertEquals(SessionActivity::class.java.name, AppHarness.signOut(settings).component!!.className)
        assertTrue(backend.requests.contains("POST /oauth/revoke"))
        assertEquals(SessionActivity::class.java.name, AppHarness.launch().javaClass.name)
    }

    @Test
    fun signingInAndOutIsTrackedAndCrashReportsCarryTheSignedInUser() {
        // Sentry's own library reports to a DSN from the manifest, which is empty (disabled) in the build; here it points at
        // the stand-in backend of this machine, and the app's reporter starts it again.
        val app = RuntimeEnvironment.getApplication() as MainApplication
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("io.sentry.dsn", "http://public@127.0.0.1:18090/1")
        app.getSentryReporter().init(app)
        fun reportedUser(): String? { var id: String? = null; Sentry.configureScope { id = it.user?.id }; return id }
        try {
            val (_, next) = signIn("student1", "secret1")
            val main = AppHarness.start<StudentMainActivity>(next!!).get()
            AppHarness.settle()
            assertEquals("1", reportedUser())
            assertTrue(AppHarness.idleUntil { "用户登陆" in AppHarness.trackedEvents() })

            main.findViewById<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.student_me
            AppHarness.settle()
            main.findViewById<android.view.View>(R.id.student_container_setting).performClick()
            val settings = AppHarness.start<SettingActivity>(AppHarness.nextStarted(main)!!).get()
            AppHarness.signOut(settings)
            assertEquals(null, reportedUser())
            assertTrue(AppHarness.idleUntil { "用户注销" in AppHarness.trackedEvents() })
        } finally {
            Sentry.close()
        }
    }
}
