package com.ll100.leaf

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

/** A vendor push token reaches the push server through the app's RECEIVE_TOKEN broadcast and its receiver. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    @Test
    fun newHuaweiTokenIsBoundToTheRegisteredDevice() {
        AppHarness.signIn("student1", "secret1")
        assertTrue(AppHarness.idleUntil { backend.deviceTopics.isNotEmpty() })
        // the HMS SDK hands a new token to the app's push service
        Robolectric.buildService(HuaweiPushService::class.java).create().get().onNewToken("hms-token-1")
        assertTrue(AppHarness.idleUntil { backend.devicePushTokens.isNotEmpty() })
        assertEquals("hms-token-1", backend.devicePushTokens.values.single())
        assertEquals("huawei", backend.devicePushers.values.single())
    }
}
