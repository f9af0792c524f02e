/*
 * Robolectric test of the teacher's error-statistics tab against a stub backend. It signs in,
 * opens the tab, waits for class 11's page, and opens its first semester card into a screen with
 * three list fragments: by unit, by textbook and by knowledge point. Each list is narrowed with
 * its pickers and filters, and the test checks the wrong-rate texts and item counts after each
 * step. follow launches each screen that gets started, and returnResult carries picker results
 * back to the screen that opened them. The test ends with the schoolbook switcher.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.teacher_errorbag.ClazzStatisticFragment
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterMainActivity
import com.ll100.leaf.ui.teacher_errorbag.KnowledgeSelectActivity
import com.ll100.leaf.ui.teacher_errorbag.SchoolbookListActivity
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagActivity
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagFragment
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagListFragment
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The teacher's error-statistics tab: the class's wrong questions, as the backend counts them from the students' answers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeacherErrorbagTest {
    /**
     * Started before and stopped after each test; the test waits on its request log before opening
     * the test-paper picker.
     */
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
     * Polls until the activity has started a screen, launches that screen, settles, and returns
     * the screen together with its intent; callers keep the intent so they can later pass the
     * screen's result back with returnResult.
     */
    private fun <T : Activity> follow(from: Activity): Pair<T, Intent> {
        var next: Intent? = null
        AppHarness.idleUntil { next = AppHarness.nextStarted(from); next != null }
        return AppHarness.start<T>(next!!).get().also { AppHarness.settle() } to next!!
    }

    /** the class and school wrong rates of the rows [list] shows */
    private fun rates(activity: Activity, list: TeacherErrorbagListFragment): List<String> {
        // The captured image is not kept. Only texts starting with 班级 or 全校 are returned, which
        // gives two entries per row in row order.
        AppHarness.capture(activity)
        return AppHarness.visibleTexts(list.recyclerView).filter { it.startsWith("班级") || it.startsWith("全校") }
    }

    /** picks the first entry of the picker that is showing */
    private fun pickFirst() = AppHarness.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "确定").also { AppHarness.settle() }

    @Test
    fun classErrorStatisticsBySemesterUnitTextbookAndKnowledgeWithFilters() {
        val main = AppHarness.signIn("teacher1", "secret3") as FragmentActivity
        // The error tab is reached through the bottom navigation view's teacher_errorbag item.
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.teacher_errorbag).performClick()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<TeacherErrorbagFragment>().single()
        // Class pages are added only once the pager has an adapter; settling afterwards lets those
        // child fragments attach.
        AppHarness.idleUntil { tab.viewPager.adapter != null }
        AppHarness.settle()
        // Picks the page for class 11 and waits until both of its semester cards are loaded.
        val page = tab.childFragmentManager.fragments.filterIsInstance<ClazzStatisticFragment>().first { it.clazz.id == 11L }
        AppHarness.idleUntil { page.recycleAdapter.data.size == 2 }
        AppHarness.savePng(AppHarness.capture(main), "teacher-errorbag-tab.png")
        // this semester: three questions some student got wrong; last semester: one
        assertEquals(listOf("本学期", "3 题", "第一章 有理数", "2025-2026学年 第二学期", "1 题", "第一章 有理数"),
            AppHarness.visibleTexts(page.recyclerView))

        // The first card is the current semester, which has three wrong questions.
        page.recyclerView.getChildAt(0).findViewById<View>(R.id.card_view).performClick()
        val (errorbag, _) = follow<TeacherErrorbagActivity>(main)
        AppHarness.idleUntil { errorbag.secondaryTitle.text.isNotEmpty() }
        assertEquals("数学 七年级上册 (人教版)", errorbag.secondaryTitle.text.toString())
        val tabs = errorbag.supportFragmentManager.fragments.filterIsInstance<TeacherErrorbagListFragment>()
        // Destructures the three tabs by their filter value; single() fails unless each value
        // belongs to exactly one fragment.
        val (byUnit, byTextbook, byKnowledge) = listOf("unit", "textbook", "knowledge").map { f -> tabs.single { it.filter == f } }
        AppHarness.idleUntil { byUnit.items.size == 3 }
        AppHarness.savePng(AppHarness.capture(errorbag), "teacher-errorbag.png")
        // newest wrong answer first: |-3|, then -7's opposite, then 5's opposite (wrong for both, right for one other student)
        assertEquals(listOf("班级错误率: 50% (1/2)", "全校错误率: 50%", "班级错误率: 50% (1/2)", "全校错误率: 50%",
            "班级错误率: 100% (2/2)", "全校错误率: 67%"), rates(errorbag, byUnit))
        // Sort option 1 moves the question that both students got wrong to the top; the test waits
        // until the first item's class wrong count is 2, which gives 2/2 = 100%.
        byUnit.sortLayout.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        AppHarness.idleUntil { byUnit.items.first().clazzWrongCount == 2L }
        assertEquals("班级错误率: 100% (2/2)", rates(errorbag, byUnit).first())

        // by unit: the module, then its unit
        byUnit.moduleLayout.performClick()
        pickFirst()
        assertEquals("第一章 有理数", byUnit.moduleText.text.toString())
        // only the units with wrong answers are offered
        assertEquals(listOf("1.1 正数和负数"), byUnit.unitModules.single().units.map { it.name })
        byUnit.unitLayout.performClick()
        pickFirst()
        assertEquals("1.1 正数和负数", byUnit.unitText.text.toString())
        // That unit holds all three wrong questions, so the count is unchanged.
        assertEquals(3, byUnit.items.size)

        // the filter: question type (填空题) through its own list
        byUnit.filterLayout.performClick()
        // The category pick travels back in two steps, from the category list to the filter screen
        // and from the filter screen to the error screen.
        val (filter, filterIntent) = follow<FilterMainActivity>(errorbag)
        filter.categoryLayout.performClick()
        val (categories, categoriesIntent) = follow<FilterCategoryActivity>(filter)
        AppHarness.idleUntil { AppHarness.visibleTexts(categories.recyclerView).contains("填空题") }
        AppHarness.clickText(categories.recyclerView, "填空题")
        AppHarness.returnResult(filter, categoriesIntent, categories)
        assertEquals("填空题", filter.categoryTextView.text.toString())
        AppHarness.clickText(filter.window.decorView, "确认")
        AppHarness.returnResult(errorbag, filterIntent, filter)
        // With only 填空题 kept, one question remains, at 1 of 2 students wrong.
        AppHarness.idleUntil { byUnit.items.size == 1 }
        assertEquals(listOf("班级错误率: 50% (1/2)", "全校错误率: 50%"), rates(errorbag, byUnit))

        // by textbook: the textbook, then its test paper
        byTextbook.moduleLayout.performClick()
        pickFirst()
        assertEquals("第一章 有理数", byTextbook.moduleText.text.toString())
        // The test-paper picker is opened only after this request shows up in the backend's log.
        AppHarness.idleUntil { backend.requests.contains("GET /v3/teachers/clazzes/11/question_stat_records/by_test_papers") }
        AppHarness.settle()
        byTextbook.unitLayout.performClick()
        pickFirst()
        assertEquals("正数和负数 课时练习", byTextbook.unitText.text.toString())
        // The test paper 正数和负数 课时练习 lists all three wrong questions.
        AppHarness.idleUntil { byTextbook.items.size == 3 }

        // by knowledge point: only the points with wrong answers are offered
        byKnowledge.moduleLayout.performClick()
        val (knowledges, knowledgesIntent) = follow<KnowledgeSelectActivity>(errorbag)
        AppHarness.idleUntil { knowledges.adapter != null }
        AppHarness.settle()
        assertEquals(listOf("相反数", "绝对值"), AppHarness.visibleTexts(knowledges.recyclerView))
        // Checks the 相反数 row's own check control before confirming with 确定.
        AppHarness.visibleRow(knowledges.recyclerView, "相反数").findViewById<View>(R.id.check).performClick()
        AppHarness.clickText(knowledges.window.decorView, "确定")
        AppHarness.returnResult(errorbag, knowledgesIntent, knowledges)
        assertEquals("相反数", byKnowledge.moduleText.text.toString())
        // Two of the three questions are about opposite numbers, the ones for -7 and for 5, so two
        // items remain.
        AppHarness.idleUntil { byKnowledge.items.size == 2 }

        // another schoolbook: the class has wrong answers in one only
        AppHarness.clickText(errorbag.window.decorView, "切换教材")
        val (schoolbooks, _) = follow<SchoolbookListActivity>(errorbag)
        // The schoolbook list loads asynchronously; this waits until it shows rows, and only one
        // schoolbook is listed.
        AppHarness.idleUntil { schoolbooks.recycleView.childCount > 0 }
        AppHarness.capture(schoolbooks)
        assertEquals(listOf("数学 七年级上册 (人教版) (3)"), AppHarness.visibleTexts(schoolbooks.recycleView))
    }
}
