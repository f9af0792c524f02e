/*
 * Tests the app's version-related behaviour under Robolectric, each against its own stub backend.
 * A stale migration marker sends the launcher through MigrationActivity before the main screen.
 * Published releases make a launch show UpdateDialogActivity and download the newest APK. The
 * release check is made at most once a day, and long spells in the background re-check the
 * account. Each test signs in first, then changes backend, preference or clock state, relaunches
 * and inspects the requests the backend counted and the intents the app started. nextDay fixes the
 * Joda clock, and stopBackend resets it after every test.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_math.R
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.MigrationActivity
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.other.DownloadProgressDialog
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import com.ll100.small_coin.model.AppRelease
import com.ll100.stub.SessionEndpoints
import com.ll100.stub.StubBackend
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What happens around the app's own version: cache migration, release checks and updates, returning to the foreground. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppUpdateTest {
    /**
     * Replaced before each test, so request counts taken from it cover only the current test.
     */
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        // Also disposes what earlier tests' screens subscribed to and clears shared static state,
        // so it must run before any screen of this test is created.
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
        // nextDay froze Joda's clock a day ahead; putting it back on the system clock keeps the
        // next test from starting on the wrong day.
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * A getter, so each use reads the current test's application rather than one held from an
     * earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * Returns null once the stored account is cleared, which the last test waits for.
     */
    private fun storedAccount() = app.localStore.accountStore.get() as User2?

    private fun count(request: String) = backend.requests.count { it == request }

    /**
     * The non-null assertion fails the test if the manifest declares no launcher activity.
     */
    private fun launchIntent() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Fixes Joda's current time one day past the wall clock and keeps it frozen there; called at
     * 10:00 on day D, the app reads 10:00 on D+1 until the reset.
     */
    private fun nextDay() = DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + Duration.ofDays(1).toMillis())

    @Test
    fun migrationAfterAnUpgradeRunsBeforeRoutingToTheMainScreen() {
        AppHarness.signIn("student1", "secret1")
        // the state an install from before the last migration left behind
        val prefs = app.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        // A marker older than "20200601-1", the value the migration writes when it ends, makes the
        // launcher start MigrationActivity.
        prefs.edit().putString("migration_version", "20161125-1").commit()
        // Three audio-like files and one page; the migration is expected to delete only the first
        // three.
        val cached = listOf("a1.mp3", "r2.m4a", "r3.pcm", "page.html").map { java.io.File(app.cacheDir, it).apply { writeText("x") } }
        // The name changes on the backend only, so the stored account shows it only if the
        // migration fetched the account again.
        backend.user(1).getAsJsonObject("account").addProperty("name", "张明明")
        // Baseline, so the later comparison counts only the checks made after it.
        val accountChecks = count("GET /v3/account")

        // Started by hand rather than through launch(), so the launcher stays alive to receive the
        // migration's result.
        val launcher = AppHarness.start<Activity>(launchIntent()).get()
        AppHarness.settle()
        val request = AppHarness.nextStarted(launcher)!!
        assertEquals(MigrationActivity::class.java.name, request.component!!.className)
        val migration = AppHarness.start<MigrationActivity>(request).get()
        // the screen closes on the first step's result; the last step, the account's refresh, is let end before the
        // launcher has the result (else it would find the migration unfinished and start it again, as fast as the machine is)
        assertTrue(AppHarness.idleUntil { migration.isFinishing && prefs.getString("migration_version", null) == "20200601-1" })
        // Delivers the migration's setResult to the launcher, which then routes on to the main
        // screen.
        AppHarness.returnResult(launcher, request, migration)

        assertEquals(StudentMainActivity::class.java.name, AppHarness.nextStarted(launcher)!!.component!!.className)
        assertEquals("20200601-1", prefs.getString("migration_version", null))
        assertEquals("the migration refreshed the stored account", "张明明", storedAccount()!!.name)
        assertEquals("the cached audio is cleared, other files stay", listOf("page.html"), cached.filter { it.exists() }.map { it.name })
        assertTrue(count("GET /v3/account") > accountChecks)
        AppHarness.savePng(AppHarness.capture(migration), "migration.png")
    }

    @Test
    fun newerReleaseShowsItsNotesAndUpdateDownloadsTheApkForTheInstaller() {
        AppHarness.signIn("student1", "secret1")
        // Two releases newer than the installed one; the dialog and the extra list them newest
        // first.
        backend.publishRelease(1101, "1.1", 2, "作业列表更快")
        backend.publishRelease(1102, "1.2", 3, "新增错题本")

        // Sign-in already made today's release check, so only a new day lets this launch check
        // again.
        nextDay()
        val screen = AppHarness.launch()
        assertTrue("the update dialog shows over the main screen", screen is UpdateDialogActivity)
        val request = screen.intent
        // The launcher hands the releases over as a Serializable AppRelease extra.
        val pack = request.getSerializableExtra("appReleasePack") as AppRelease
        assertEquals(listOf("1.2", "1.1"), pack.newReleases.map { it.version })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val notes = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(notes, notes.contains("版本: 1.2") && notes.contains("新增错题本") && notes.contains("版本: 1.1"))
        AppHarness.savePng(captureWindow(dialog), "update-dialog.png")

        // The positive button starts the download, during which a DownloadProgressDialog shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle()
        assertTrue(ShadowDialog.getShownDialogs().any { it is DownloadProgressDialog })
        var install: Intent? = null
        // Each poll consumes one started intent, so intents other than ACTION_VIEW started
        // meanwhile are skipped.
        assertTrue(AppHarness.idleUntil { install = AppHarness.nextStarted(screen); install?.action == Intent.ACTION_VIEW })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK reaches the installer through the app's FileProvider, under the authority named
        // by the file_provider string.
        assertEquals(app.getString(R.string.file_provider), install!!.data!!.authority)
        val apk = app.contentResolver.openInputStream(install!!.data!!)!!.use { String(it.readBytes()) }
        val newest = backend.state.getAsJsonArray("app_releases").map { it.asJsonObject }.first { it.get("version").asString == "1.2" }
        // Reading the bytes back through the content URI and matching release 1.2's shows the
        // newest release was the one downloaded.
        assertEquals(SessionEndpoints.apkBytes(newest), apk)
    }

    @Test
    fun updateOfferedAtLaunchAndPutOffClosesTheLauncher() {
        AppHarness.signIn("student1", "secret1")
        backend.publishRelease(1101, "1.1", 2, "作业列表更快")
        // the revision an earlier must-upgrade prompt stored as the one to update to
        app.preferences.edit().putString(VersionBroadcastReceiver.targetRevisionKey, "2").commit()

        // Started by hand, like the migration test, so the launcher can receive the dialog's
        // result.
        val launcher = AppHarness.start<Activity>(launchIntent()).get()
        AppHarness.settle()
        val request = AppHarness.nextStarted(launcher)!!
        val update = AppHarness.start<UpdateDialogActivity>(request).get()
        // The dialog shows only once the activity has worked, not at its start, so the test waits
        // for it.
        assertTrue(AppHarness.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHarness.settle()
        // Putting the update off sends a result back, and the launcher is expected to finish then
        // instead of staying on screen.
        AppHarness.returnResult(launcher, request, update)
        assertTrue("no blank launcher stays on screen", launcher.isFinishing)
    }

    /** A dialog's own window as it shows on the screen's width. */
    private fun captureWindow(dialog: android.app.Dialog): android.graphics.Bitmap {
        val root = dialog.window!!.decorView
        val dm = app.resources.displayMetrics
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(dm.widthPixels, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(dm.heightPixels, android.view.View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        return android.graphics.Bitmap.createBitmap(root.measuredWidth, root.measuredHeight, android.graphics.Bitmap.Config.ARGB_8888)
            .also { root.draw(android.graphics.Canvas(it)) }
    }

    @Test
    fun releaseIsCheckedAtMostOnceADay() {
        val main = AppHarness.signIn("student1", "secret1")
        val check = "GET /api/v1/device/app_release"
        // The check made at sign-in is the first.
        assertTrue(AppHarness.idleUntil { count(check) == 1 })

        // A second launch on the same day; the count must stay at one.
        AppHarness.launch()
        AppHarness.settle()
        assertEquals("the same day: no second check", 1, count(check))

        nextDay()
        AppHarness.launch()
        assertTrue(AppHarness.idleUntil { count(check) == 2 })
        AppHarness.settle()
        var started: Intent?
        while (AppHarness.nextStarted(main).also { started = it } != null) {
            assertTrue("no newer release: no update dialog", started!!.component!!.className != UpdateDialogActivity::class.java.name)
        }
    }

    /** Signs in as Android runs it: each screen that finishes is stopped and destroyed once the next one shows. */
    private fun signInAsAndroidWould(login: String, password: String): ActivityController<Activity> {
        // Unlike AppHarness.signIn, each finished screen is taken through pause, stop and destroy
        // here, as Android would do.
        val launcher = AppHarness.start<Activity>(launchIntent())
        AppHarness.settle()
        val session = AppHarness.start<Activity>(AppHarness.nextStarted(launcher.get())!!)
        launcher.pause().stop().destroy()
        AppHarness.settle()
        session.get().findViewById<EditText>(R.id.session_edittext_username).setText(login)
        session.get().findViewById<EditText>(R.id.session_edittext_password).setText(password)
        session.get().findViewById<Button>(R.id.session_button_login).performClick()
        var next: Intent? = null
        // Only a started intent ends the wait, so a sign-in that fails shows its alert and fails
        // this assertion after the timeout.
        assertTrue(AppHarness.idleUntil { next = AppHarness.nextStarted(session.get()); next != null })
        val main = AppHarness.start<Activity>(next!!)
        session.pause().stop().destroy()
        AppHarness.settle()
        return main
    }

    private fun awayFor(main: ActivityController<Activity>, hours: Long) {
        main.pause().stop()
        // Advances the main looper's emulated clock, running the delayed tasks that fall due in
        // those hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(hours))
        main.restart().resume()
        AppHarness.settle()
    }

    // the tracker's clock is the emulated one, so hours away pass in the test
    @Test
    @Config(instrumentedPackages = ["com.ll100.leaf.push"])
    fun returningAfterMoreThanFourHoursRechecksTheAccount() {
        val main = signInAsAndroidWould("student1", "secret1")
        // Baseline of account checks made during sign-in.
        val checks = count("GET /v3/account")

        // Three hours is under the four-hour threshold, so no check follows the return.
        awayFor(main, 3)
        assertEquals("three hours away: no check", checks, count("GET /v3/account"))

        // Five hours is past it: exactly one more check.
        awayFor(main, 5)
        assertTrue(AppHarness.idleUntil { count("GET /v3/account") == checks + 1 })
        AppHarness.settle()
        // A successful check keeps the account signed in.
        assertEquals("the same account stays signed in", "张小明", storedAccount()?.name)

        // With the user's sessions revoked, the next check fails, and the app clears the stored
        // account.
        backend.revokeSessionsOf(1)
        awayFor(main, 5)
        assertTrue("a failed check signs out", AppHarness.idleUntil { storedAccount() == null })
    }
}
