package com.ll100.leaf

import android.app.AlertDialog
import android.view.View
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.small_coin.HuaweiPushService
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Push registration: the device registers at start, its topics follow the account, a vendor token reaches the backend. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun topics() = backend.devices.values.singleOrNull()?.getAsJsonArray("topics")?.map { it.asString }

    @Test
    fun deviceTopicsFollowTheSignedInAccountAndAreClearedOnSignOut() {
        val main = AppHarness.signIn("student1", "secret1")
        assertTrue(AppHarness.idleUntil { topics() == listOf("clazz-11", "ANDROID35") })
        assertEquals("fallback", backend.devices.values.single().get("pusher").asString)

        main.findViewById<View>(R.id.student_me).performClick()
        AppHarness.settle()
        main.findViewById<View>(R.id.student_container_setting).performClick()
        val settings = AppHarness.start<android.app.Activity>(AppHarness.nextStarted(main)!!).get()
        settings.findViewById<View>(R.id.student_item_exit).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppHarness.idleUntil { topics() == listOf("") })

        AppHarness.signIn("teacher1", "secret3")
        assertTrue(AppHarness.idleUntil { topics() == listOf("teachers", "ANDROID35") })
        assertEquals(1, backend.devices.size)
    }

    @Test
    fun aVendorPushTokenIsBroadcastToTheReceiverAndBoundToTheDevice() {
        assertTrue(AppHarness.launch() is SessionActivity)
        assertTrue(AppHarness.idleUntil { backend.devices.size == 1 })
        Robolectric.setupService(HuaweiPushService::class.java).onNewToken("hms-token-1")
        assertTrue(AppHarness.idleUntil { backend.devices.values.single().get("device_token")?.asString == "hms-token-1" })
        assertEquals("huawei", backend.devices.values.single().get("pusher").asString)
    }
}
