/*
 * Tests that custom-scheme links through the launcher and push messages through
 * HandlePushMessageActivity open their target screens. follow builds a VIEW intent, resolves it
 * through the package manager as Android would, starts the LaunchActivity that takes it and
 * returns the activities started from it. started drains the recorded start queues of an activity
 * and of the application, so each call returns only what started after the previous one. The push
 * test sends payloads to both push receivers, fires the notification's intent and follows the
 * handler to the notice screen.
 */
package com.ll100.leaf

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.ll100.leaf.ui.common.HandlePushMessageActivity
import com.ll100.leaf.ui.common.LaunchActivity
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.small_coin.MiPushNormalMessageReceiver
import com.ll100.small_coin.NormalPushReceiver
import com.ll100.stub.StubBackend
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Deep links through the launcher and push messages through HandlePushMessageActivity reach DeepLinkRouter's screens. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private lateinit var backend: StubBackend
    /**
     * A getter, so it always reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Every activity started since the last call, by [from] or by the application, in order. */
    private fun started(from: Activity?): List<Intent> {
        val out = ArrayList<Intent>()
        // Drains the activity's queue and then the application's; with null only the application's
        // is read.
        while (true) out += (from?.let { shadowOf(it).nextStartedActivity } ?: break)
        while (true) out += (shadowOf(app).nextStartedActivity ?: break)
        return out
    }

    /** Opens [link] as a browser would: the system resolves it to the activity whose filter takes it. */
    private fun follow(link: String): List<Intent> {
        // Discards what sign-in or an earlier link started, so only this link's starts are
        // returned.
        started(null)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        view.setClassName(app, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        assertEquals(LaunchActivity::class.java.name, view.component!!.className)
        val launcher = AppHarness.start<Activity>(view).get()
        AppHarness.settle()
        // StudentMainActivity is dropped, so each link's own target is what remains.
        return started(launcher).filter { it.component?.className != StudentMainActivity::class.java.name }
    }

    @Test
    fun linksOpenTheirScreensAndAnUnknownOneOpensNothing() {
        AppHarness.signIn("student1", "secret1")

        // The URL arrives percent-encoded in the link and must reach the screen decoded.
        val web = follow("exampleapp://open_link?url=http%3A%2F%2F127.0.0.1%3A18090%2Fhelp").single()
        assertEquals(WebViewContainerActivity::class.java.name, web.component!!.className)
        assertEquals("http://127.0.0.1:18090/help", web.getStringExtra("url"))

        val notice = follow("exampleapp://notice/open?id=7").single()
        assertEquals(NoticesDetailActivity::class.java.name, notice.component!!.className)
        assertEquals(7L, notice.getLongExtra("noticeId", 0))

        val textbook = follow("exampleapp://textbook/open?series=s1&schoolbook=51&subject=21").single()
        assertEquals(com.ll100.leaf.ui.student_taught.TextbookContainerDialog::class.java.name, textbook.component!!.className)
        assertEquals("51", textbook.getStringExtra("schoolbookId"))

        // the launcher checks the account itself; a workathon link checks it once more
        fun accountChecks() = backend.requests.count { it == "GET /v3/account" }
        // An unknown link opens nothing and costs only the launcher's own account checks;
        // workathon/created must cost one check more, e.g. two if the launcher makes one.
        var before = accountChecks()
        assertTrue(follow("exampleapp://nothing/here").isEmpty())
        val byLauncher = accountChecks() - before
        before = accountChecks()
        assertTrue(follow("exampleapp://workathon/created").isEmpty())
        assertTrue(AppHarness.idleUntil { accountChecks() - before == byLauncher + 1 })
    }

    /** The activity Android starts for an implicit intent the app sent. */
    private fun resolved(intent: Intent): Intent {
        // The notification and the push receivers send implicit intents; this adds the class
        // Android would resolve them to.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return Intent(intent).setClassName(app, info.name)
    }

    @Test
    fun clickedPushMessagesOpenTheirLink() {
        AppHarness.signIn("student1", "secret1")
        // Clears what sign-in started, so the single() calls below see only the push path.
        started(null)

        // a second push before the first was tapped: its notification opens its own link
        val earlier = """{"alert":"班级通知","url":"exampleapp://notice/open?id=8"}"""
        app.sendBroadcast(Intent(app, NormalPushReceiver::class.java).putExtra("com.avos.avoscloud.Data", earlier))
        val payload = """{"alert":"新的班级通知","url":"exampleapp://notice/open?id=9"}"""
        // Both payloads go to the same receiver, yet one notification is expected, with the
        // second's text and link.
        app.sendBroadcast(Intent(app, NormalPushReceiver::class.java).putExtra("com.avos.avoscloud.Data", payload))
        AppHarness.settle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("新的班级通知", shadowOf(notification).contentText.toString())
        // Sending the notification's full-screen intent directly stands in for the user's tap.
        notification.fullScreenIntent.send()
        val handle = resolved(started(null).single())
        assertEquals(HandlePushMessageActivity::class.java.name, handle.component!!.className)
        val handler = AppHarness.start<Activity>(handle).get()
        // The handler starts the notice screen for id 9 from the later payload and finishes
        // itself.
        val notice = started(handler).single()
        assertEquals(NoticesDetailActivity::class.java.name, notice.component!!.className)
        assertEquals(9L, notice.getLongExtra("noticeId", 0))
        assertTrue(handler.isFinishing)

        // The MiPush click path is driven by calling its receiver directly, with a content holding
        // only the url.
        MiPushNormalMessageReceiver().onNotificationMessageClicked(app, MiPushMessage().apply { content = """{"url":"exampleapp://notice/open?id=10"}""" })
        val handler2 = AppHarness.start<Activity>(resolved(started(null).single())).get()
        assertEquals(10L, started(handler2).single().getLongExtra("noticeId", 0))
    }
}
