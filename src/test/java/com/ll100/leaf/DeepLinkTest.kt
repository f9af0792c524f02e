package com.ll100.leaf

import android.content.Intent
import android.net.Uri
import com.ll100.leaf.ui.common.LaunchActivity
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Links of the app's scheme, opened from outside, go through LaunchActivity to the deep-link router. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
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

    /** A browser opens [link]; Android resolves it to the app's activity for its scheme. */
    private fun open(link: String): List<Intent> {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo
        assertEquals(LaunchActivity::class.java.name, target.name)
        AppHarness.start<LaunchActivity>(view.setClassName(target.packageName, target.name))
        AppHarness.settle()
        return generateSequence { shadowOf(app).nextStartedActivity }.toList()
    }

    @Test
    fun linksOpenTheirScreenOrRecheckTheAccountAndAnUnknownOneOnlyRoutes() {
        AppHarness.signIn("student1", "secret1")
        val page = "http://127.0.0.1/help"
        val opened = open("bangmath://open_link?url=" + Uri.encode(page))
        val web = opened.single { it.component?.className == WebViewContainerActivity::class.java.name }
        assertEquals(page, web.getStringExtra("url"))

        fun accountChecksOf(link: String): Int {
            val before = backend.requests.count { it == "GET /v3/account" }
            val others = open(link)
            assertTrue("no other screen opens", others.none { it.component?.className == WebViewContainerActivity::class.java.name })
            AppHarness.settle()
            return backend.requests.count { it == "GET /v3/account" } - before
        }
        val unknown = accountChecksOf("bangmath://no/such/route")
        val refresh = accountChecksOf("bangmath://user/refresh")
        assertEquals("user/refresh re-checks the account once more than a plain launch", unknown + 1, refresh)
    }
}
