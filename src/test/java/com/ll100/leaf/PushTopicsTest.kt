/*
 * Checks that the push device's topics on the stub push server follow whichever account is signed
 * in. A student sign-in binds the class topic to a single registered device. Signing out through
 * the me tab and settings reduces the topics to one empty string. A later teacher sign-in binds
 * the teacher topic on that same device. The backend is started fresh before each test and stopped
 * after it.
 */
package com.ll100.leaf

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push device's registration and the topics it listens to, bound per account on the push server. */
@RunWith(RobolectricTestRunner::class)
class PushTopicsTest {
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
     * singleOrNull gives null both before any device is recorded and if more than one is, so the
     * waits below keep polling instead of throwing.
     */
    private fun topics() = backend.deviceTopics.values.singleOrNull()

    @Test
    fun topicsFollowTheSignedInAccountAndAreClearedOnSignOut() {
        val main = AppHarness.signIn("student1", "secret1")
        assertTrue(AppHarness.idleUntil { topics()?.contains("clazz-11") == true })
        // A single revision entry means the sign-in registered exactly one device.
        assertEquals("one device registered", 1, backend.deviceRevisions.size)
        assertEquals("fallback", backend.devicePushers.values.single())

        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.student_me).performClick()
        // Settling lets the tab switch build the me page before its settings row is looked up.
        AppHarness.settle()
        main.findViewById<View>(R.id.student_container_setting).performClick()
        // The settings screen is not launched by itself; it is built from the intent that main
        // recorded as started.
        val settings = AppHarness.start<SettingActivity>(AppHarness.nextStarted(main)!!).get()
        assertEquals(SessionActivity::class.java.name, AppHarness.signOut(settings).component?.className)
        // Signing out keeps the device registered but leaves its topic list as exactly one empty
        // string.
        assertTrue(AppHarness.idleUntil { topics() == listOf("") })

        AppHarness.signIn("teacher1", "secret3")
        assertTrue(AppHarness.idleUntil { topics()?.contains("teachers") == true })
        // The teacher's topics replace the student's instead of being added to them.
        assertTrue("the student's class topic is gone", topics()!!.none { it == "clazz-11" })
        // Still one revision: the teacher reuses the device the student registered.
        assertEquals(1, backend.deviceRevisions.size)
    }
}
