/*
 * Signs in as a teacher and checks the main screen's bottom navigation: first the five labels in
 * order, then, for each menu item, that a tap leaves exactly one of the five page fragments
 * menu-visible, of the paired class and on screen. A backend is started before each test and
 * stopped after it.
 */
package com.ll100.leaf

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagFragment
import com.ll100.leaf.ui.teacher_taught.TeacherStudyFragment
import com.ll100.leaf.ui.teacher_workout.TeacherHomeworkContainerFragment
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bottom navigation of the main screens: every tab shows its label and opens its page. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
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
    fun teacherTapsEachOfTheFiveTabsAndItsPageOpens() {
        val main = AppHarness.signIn("teacher1", "secret3") as FragmentActivity
        val tabs = main.findViewById<BottomNavigationView>(R.id.main_tab)
        // Blank texts are dropped and repeats collapsed with distinct, so a label drawn by more
        // than one view of an item counts once; the remaining order must match the menu.
        assertEquals(listOf("作业", "教材", "错题", "组题袋", "我的"),
            AppHarness.visibleTexts(tabs).filter { it.isNotBlank() }.distinct())
        val pages = listOf(
            R.id.teacher_homework to TeacherHomeworkContainerFragment::class.java,
            R.id.teacher_study to TeacherStudyFragment::class.java,
            R.id.teacher_errorbag to TeacherErrorbagFragment::class.java,
            R.id.teacher_cart to TeacherCartFragment::class.java,
            R.id.teacher_me to com.ll100.leaf.ui.teacher_me.MainContainerFragment::class.java)
        val pageClasses: List<Class<*>> = pages.map { it.second }
        for ((item, page) in pages) {
            tabs.findViewById<View>(item).performClick()
            AppHarness.settle()
            // Other fragments can be in the manager, so only the five page classes are considered,
            // and the open page is picked by isMenuVisible; single fails if none or more than one
            // of them matches.
            val shown = main.supportFragmentManager.fragments.single { it.isMenuVisible && pageClasses.contains(it.javaClass) }
            assertEquals(page, shown.javaClass)
            assertEquals(true, shown.view?.isShown)
        }
    }
}
