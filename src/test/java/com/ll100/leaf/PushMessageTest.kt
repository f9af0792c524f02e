package com.ll100.leaf

import android.content.Intent
import android.net.Uri
import com.ll100.leaf.ui.common.HandlePushMessageActivity
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.small_coin.MiPushNormalMessageReceiver
import com.ll100.stub.StubBackend
import com.xiaomi.mipush.sdk.MiPushMessage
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

/** A clicked push notification reaches the app's deep-link router through HandlePushMessageActivity. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The vendor SDK hands a clicked notification's payload to the app's receiver; Android resolves the intent it sends. */
    private fun clickMiPush(link: String): HandlePushMessageActivity {
        val payload = org.json.JSONObject().put("url", link).toString()
        MiPushNormalMessageReceiver().onNotificationMessageClicked(app, MiPushMessage().apply { content = payload })
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("handle_message", sent.action)
        val target = app.packageManager.resolveActivity(sent, 0)!!.activityInfo
        sent.setClassName(target.packageName, target.name)
        return AppHarness.start<HandlePushMessageActivity>(sent).get().also { AppHarness.settle() }
    }

    @Test
    fun clickedMessageOpensItsLinkAndAnUnknownLinkOpensNothing() {
        AppHarness.signIn("student1", "secret1")
        val page = "http://127.0.0.1/help"
        val handler = clickMiPush("bangmath://open_link?url=" + Uri.encode(page))
        assertTrue(handler.isFinishing)
        var opened: Intent? = null
        assertTrue(AppHarness.idleUntil { opened = shadowOf(app).nextStartedActivity; opened != null })
        assertEquals(WebViewContainerActivity::class.java.name, opened!!.component!!.className)
        assertEquals(page, opened!!.getStringExtra("url"))

        val unknown = clickMiPush("bangmath://no/such/route")
        assertTrue(unknown.isFinishing)
        AppHarness.settle()
        assertNull("an unknown link opens nothing", shadowOf(app).nextStartedActivity)
    }
}
