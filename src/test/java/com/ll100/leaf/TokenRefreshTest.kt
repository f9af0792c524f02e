/*
 * Checks how the app handles a session whose token expires or is revoked while the student uses
 * it. Each test signs in as student1, then changes the backend's record of user 1 and triggers
 * requests by refreshing the homework list. In the first test the token is refreshed, the account
 * is reloaded at revision 2 and the request is retried. In the second the app shows a sign-out
 * alert, goes to SessionActivity and clears the stored account. Both tests read the local account
 * through storedAccount.
 */
package com.ll100.leaf

import android.app.AlertDialog
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ll100.leaf.ui.student_workout.HomeworkListFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.stub.StubBackend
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
import org.robolectric.shadows.ShadowDialog

/** The session's tokens and the account revision as the app's interceptors handle them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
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
     * Cast to MainApplication to reach its localStore.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * null when no account is stored, which the sign-out test expects.
     */
    private fun storedAccount() = app.localStore.accountStore.get() as User2?

    private fun count(request: String) = backend.requests.count { it == request }

    /** Signed in as student1 on the student main screen, the "me" tab not opened yet. */
    private fun studentMain() = AppHarness.signIn("student1", "secret1")

    /** Opens the homework tab and pulls its list down to refresh it, as the swipe gesture does. */
    private fun refreshHomework(main: Activity) {
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.student_homework).performClick()
        AppHarness.settle()
        val fragments = (main as FragmentActivity).supportFragmentManager.fragments
        // The homework list sits in a child fragment manager; isMenuVisible or isVisible picks the
        // one on screen, and first() fails if there is none.
        val list = fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<HomeworkListFragment>().first { it.isMenuVisible || it.isVisible }
        // onRefresh is called directly in place of the swipe gesture.
        list.onRefresh()
    }

    @Test
    fun expiredTokenIsRefreshedAndAnOutdatedAccountReloadedBeforeTheRequestIsRetried() {
        val main = studentMain()
        backend.expireAccessTokensOf(1)
        val account = backend.user(1).getAsJsonObject("account")
        account.addProperty("revision", "2")
        account.addProperty("name", "张晓明")
        // Counted before the refresh, so only token refreshes caused by this test are compared
        // below.
        val refreshesBefore = count("POST /oauth/token")

        refreshHomework(main)
        // Waits for both the outdated answer and the stored revision 2, since the account reload
        // follows the refresh.
        assertTrue(AppHarness.idleUntil { backend.outdatedAnswers.isNotEmpty() && storedAccount()?.revision == "2" })
        AppHarness.settle()
        assertTrue("the expired token was refreshed", count("POST /oauth/token") > refreshesBefore)
        val outdated = backend.outdatedAnswers.first()
        // A last index beyond the first index means the same request was sent at least twice:
        // first answered as outdated, then sent again.
        assertTrue("the outdated request was sent again: $outdated", backend.requests.lastIndexOf(outdated) > backend.requests.indexOf(outdated))
        assertEquals("张晓明", storedAccount()!!.name)
        assertEquals("2", storedAccount()!!.revision)
    }

    @Test
    fun refusedRefreshSignsOutToTheSignInScreen() {
        val main = studentMain()
        AppHarness.aSecondLater()
        backend.revokeSessionsOf(1)
        refreshHomework(main)
        var alert: AlertDialog? = null
        assertTrue(AppHarness.idleUntil {
            // Matches the alert by its message among all shown dialogs, since other alerts may be
            // shown as well.
            alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { shadowOf(it).message?.toString() == "客户端认证失败, 请重新登陆." }
            alert != null
        })
        alert!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        // Polls started intents until SessionActivity's appears.
        assertTrue(AppHarness.idleUntil { next = AppHarness.nextStarted(main); next?.component?.className == SessionActivity::class.java.name })
        assertNull(storedAccount())
    }
}
