/*
 * Drives sign-in and sign-out through the app's own screens under Robolectric, each test against
 * its own StubBackend started before it and stopped after it. Most tests call signIn, which
 * submits the sign-in form and returns the sign-in activity with the intent it started next. They
 * then check which main activity that intent targets, how many bottom tabs it shows, and which
 * requests reached the backend and in what order. The upgrade helper covers accounts the backend
 * flags for an upgrade: a dialog appears instead of a next screen, the test fills it in and
 * confirms, then waits for the student main screen.
 */
package com.ll100.leaf

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.model.User2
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** Signing in and out through the app's own screens, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Assigned anew before each test, so each test reads the requests, sent texts and user records
     * of its own backend.
     */
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        // Runs in @After, so the backend is stopped even when an assertion in the test failed.
        backend.stop()
    }

    /**
     * The tests read the pair as the sign-in activity, then the intent it started next; that
     * intent is null when the screen stayed, as after a wrong password or an upgrade dialog.
     */
    private fun signIn(login: String, password: String) = AppHarness.submitSignIn(login, password)

    /**
     * Counts every item in the bottom navigation menu, selected or not; the count tells which tabs
     * the account was given (3 for a student without a live membership, 5 for a teacher).
     */
    private fun menuSize(activity: android.app.Activity) = activity.findViewById<BottomNavigationView>(R.id.main_tab).menu.size()

    @Test
    fun studentSignsInToTheStudentTabs() {
        val (_, next) = signIn("student1", "secret1")
        // Only checks where the intent points; the next line actually starts that screen.
        assertEquals(StudentMainActivity::class.java.name, next!!.component!!.className)
        val main = AppHarness.start<StudentMainActivity>(next).get()
        // Lets queued work run before the menu and the request log are read.
        AppHarness.settle()
        assertEquals("no live membership: the error-bag tab stays out", 3, menuSize(main))
        // Compares the position of the token request with that of the last account fetch, so at
        // least one account fetch must come after the token was obtained.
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
        // A null next intent means the sign-in screen started nothing.
        assertEquals(null, next)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("用户名或密码无效.", shadowOf(dialog).message.toString())
        // The login button must be enabled again after the refused attempt, so the user can retry
        // on the same screen.
        assertTrue(session.findViewById<Button>(R.id.session_button_login).isEnabled)
    }

    @Test
    fun phoneNumberSignsInAsTheAccountThatBoundIt() {
        // A phone number works as the login name and signs in as the account the backend bound to
        // that number.
        val (_, next) = signIn("13800000002", "secret2")
        assertEquals(StudentMainActivity::class.java.name, next!!.component!!.className)
        // Reads the account that sign-in stored in localStore; the cast to User2 fails if another
        // type was stored.
        assertEquals("李小红", ((RuntimeEnvironment.getApplication() as MainApplication).localStore.accountStore.get() as User2).name)
    }

    /** signs in as an account that must upgrade: the dialog it shows, then what it opens once [confirm] filled it in */
    private fun upgrade(login: String, password: String, message: String, confirm: (AlertDialog) -> Unit) {
        // For an account flagged for upgrade, sign-in starts nothing and shows a dialog instead.
        val (session, next) = signIn(login, password)
        assertEquals(null, next)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(message, shadowOf(dialog).message.toString())
        // confirm runs before the positive button is pressed, so it must leave the dialog's fields
        // filled in for the backend to accept.
        confirm(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var main: Intent? = null
        // The main screen is started only after the backend answers, so the test idles until the
        // sign-in activity has started something; a false result from idleUntil fails the
        // assertion.
        assertTrue(AppHarness.idleUntil { main = AppHarness.nextStarted(session); main != null })
        assertEquals(StudentMainActivity::class.java.name, main!!.component!!.className)
    }

    @Test
    fun anAccountThatMustUpgradeConfirmsItsPhoneByTheTextedCode() {
        // This account has a phone on file, so the lambda only waits for the backend to record a
        // text to that number and types the texted code in.
        upgrade("student6", "secret3001", "您的账户存在安全风险, 我们需要验证您的手机号码以确保您的账户安全") { dialog ->
            assertTrue(AppHarness.idleUntil { backend.smsSent["13800003001"] != null })
            dialog.findViewById<EditText>(R.id.captcha_edit_text).setText(backend.smsSent["13800003001"])
        }
        assertTrue(backend.requests.contains("PATCH /v3/account/upgrade"))
        // Gson's get returns null for a missing member, so this passes only once the backend
        // dropped require_upgrade from the user record.
        assertEquals("upgraded: no longer asked", null, backend.user(3001).get("require_upgrade"))
    }

    @Test
    fun anAccountThatMustUpgradeWithoutAPhoneBindsOneFirst() {
        // This account has no phone, so the dialog first binds one: enter a number, ask for a
        // code, then enter the code that was texted.
        upgrade("student7", "secret3002", "您的账户存在安全风险, 请先绑定手机号") { dialog ->
            dialog.findViewById<EditText>(R.id.bind_phone_edit_text).setText("13900003002")
            val sms = dialog.findViewById<Button>(R.id.user_phone_bind_sms_button)
            sms.performClick()
            // the code is texted before the app has its token: the countdown starts once it has
            assertTrue(AppHarness.idleUntil { backend.smsSent["13900003002"] != null && sms.text.toString() != "发送中..." })
            dialog.findViewById<EditText>(R.id.bind_edit_text).setText(backend.smsSent["13900003002"])
        }
        // The bound number is stored on the account object inside the backend's user record.
        assertEquals("13900003002", backend.user(3002).getAsJsonObject("account").get("phone").asString)
        assertEquals(null, backend.user(3002).get("require_upgrade"))
    }

    @Test
    fun confirmingThePhoneBindingBeforeACodeWasAskedForSaysSo() {
        // Same account as above, but the code field is filled in without the code button ever
        // being pressed.
        assertEquals(null, signIn("student7", "secret3002").second)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.bind_phone_edit_text).setText("13900003002")
        dialog.findViewById<EditText>(R.id.bind_edit_text).setText("123456")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHarness.settle()
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast())
        // The app refuses with a toast on its own side, and no phone-binding request reaches the
        // backend.
        assertTrue(backend.requests.none { it.startsWith("PATCH /v3/account/phone") })
    }

    @Test
    fun storedSessionLaunchesStraightIntoTheMainScreenAndSignOutReturnsToSignIn() {
        val (_, next) = signIn("teacher1", "secret3")
        AppHarness.start<TeacherMainActivity>(next!!).get()
        AppHarness.settle()

        // launch starts the app the way its launcher would; with a stored session it must skip
        // sign-in and route by role.
        val relaunched = AppHarness.launch()
        assertTrue(relaunched is TeacherMainActivity)

        val settings = AppHarness.start<SettingActivity>(Intent(RuntimeEnvironment.getApplication(), SettingActivity::class.java)).get()
        // signOut returns the intent the settings screen started, which must lead back to sign-in.
        assertEquals(SessionActivity::class.java.name, AppHarness.signOut(settings).component!!.className)
        // Sign-out revokes the token at the backend, and the launch that follows shows the sign-in
        // screen, so the stored session is gone as well.
        assertTrue(backend.requests.contains("POST /oauth/revoke"))
        assertEquals(SessionActivity::class.java.name, AppHarness.launch().javaClass.name)
    }

    @Test
    fun signingInAndOutIsTrackedAndCrashReportsCarryTheSignedInUser() {
        // Sentry's own library reports to a DSN from the manifest, which is empty (disabled) in the build; here it points at
        // the stand-in backend of this machine, and the app's reporter starts it again.
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // Robolectric's package info is mutable, so the manifest's meta-data can be changed before
        // the reporter reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("io.sentry.dsn", "http://public@127.0.0.1:18090/1")
        // Called after the DSN is changed, so initialization sees the local address.
        app.getSentryReporter().init(app)
        // Reads the user id from Sentry's current scope; it is null when no user is set, as after
        // sign-out.
        fun reportedUser(): String? { var id: String? = null; Sentry.configureScope { id = it.user?.id }; return id }
        try {
            val (_, next) = signIn("student1", "secret1")
            val main = AppHarness.start<StudentMainActivity>(next!!).get()
            AppHarness.settle()
            // student1 has id 1 on the backend, so the scope carries the signed-in user.
            assertEquals("1", reportedUser())
            assertTrue(AppHarness.idleUntil { "用户登陆" in AppHarness.trackedEvents() })

            // Selecting the me tab brings up the view that holds the settings entry.
            main.findViewById<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.student_me
            AppHarness.settle()
            main.findViewById<android.view.View>(R.id.student_container_setting).performClick()
            // Opens settings from the intent that the entry started, as a user's tap would.
            val settings = AppHarness.start<SettingActivity>(AppHarness.nextStarted(main)!!).get()
            AppHarness.signOut(settings)
            assertEquals(null, reportedUser())
            assertTrue(AppHarness.idleUntil { "用户注销" in AppHarness.trackedEvents() })
        } finally {
            // Closed in finally, so the SDK is shut down even when an assertion failed.
            Sentry.close()
        }
    }
}
