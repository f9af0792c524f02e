package com.ll100.leaf

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ll100.bang_math.R
import com.ll100.leaf.ui.teacher_errorbag.ClazzStatisticFragment
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterMainActivity
import com.ll100.leaf.ui.teacher_errorbag.KnowledgeSelectActivity
import com.ll100.leaf.ui.teacher_errorbag.SchoolbookListActivity
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagActivity
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagListFragment
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The teacher's error statistics tab: a class's wrong answers, computed from its students' answers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeacherErrorbagTest {
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun texts(view: View): List<String> {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return AppHarness.visibleTexts(view)
    }

    private fun texts(activity: Activity) = AppHarness.visibleTexts(activity.window.decorView)

    /** Job 63: by semester, then the wrong questions of a semester by unit, and by a knowledge point. */
    @Test
    fun teacherSeesTheClassWrongQuestionsBySemesterAndByKnowledgePoint() {
        val main = AppHarness.signIn("teacher1", "secret3") as FragmentActivity
        main.findViewById<View>(R.id.teacher_errorbag).performClick()
        fun page() = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<ClazzStatisticFragment>().firstOrNull { it.clazz.id == 11L }?.view
        AppHarness.idleUntil { page()?.let { "2 题" in texts(it) } ?: false }
        // this semester: two questions some got wrong; the last one: one
        assertTrue(texts(page()!!).toString(), texts(page()!!).containsAll(listOf("2026-2027学年 第一学期", "2 题", "2025-2026学年 第二学期", "1 题")))
        AppHarness.savePng(AppHarness.capture(main), "teacher-errorbag-tab.png")

        AppHarness.clickText(page()!!, "2026-2027学年 第一学期")
        val stats = AppHarness.start<TeacherErrorbagActivity>(AppHarness.nextStarted(main)!!).get()
        fun list(filter: String) = stats.supportFragmentManager.fragments.filterIsInstance<TeacherErrorbagListFragment>().single { it.filter == filter }
        AppHarness.idleUntil { list("unit").recycleAdapter.data.size == 2 }
        AppHarness.settle()
        // by unit, newest first: |-3| wrong for both students (and everyone in the school), 5 的相反数 for one of two (one of four)
        val byUnit = texts(list("unit").recyclerView)
        assertTrue(texts(stats).toString(), texts(stats).containsAll(listOf("七年级(1)班", "数学 七年级上册 (人教版)", "单元", "辅导书", "知识点")))
        assertTrue(byUnit.toString(), byUnit.containsAll(listOf("第1题", "班级错误率: 100% (2/2)", "全校错误率: 100%",
            "第2题", "班级错误率: 50% (1/2)", "全校错误率: 25%", "正数和负数 课时练习")))
        assertEquals(listOf(1744L, 1740L), list("unit").recycleAdapter.data.map { it.question.id })
        AppHarness.savePng(AppHarness.capture(stats), "teacher-errorbag-by-unit.png")

        // the schoolbooks with wrong questions, with their counts; choosing the one shown changes nothing
        AppHarness.clickText(stats.window.decorView, "切换教材")
        val choosing = AppHarness.nextStarted(stats)!!
        val schoolbooks = AppHarness.start<SchoolbookListActivity>(choosing).get()
        AppHarness.settle()
        assertTrue(texts(schoolbooks).toString(), texts(schoolbooks).contains("数学 七年级上册 (人教版) (2)"))
        AppHarness.clickText(schoolbooks.window.decorView, "数学 七年级上册 (人教版) (2)")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(schoolbooks).resultCode)

        // filtered by question category: 填空题 keeps |-3| alone
        AppHarness.clickText(list("unit").view!!, "筛选")
        val filtering = AppHarness.nextStarted(stats)!!
        val filter = AppHarness.start<FilterMainActivity>(filtering).get()
        AppHarness.settle()
        AppHarness.clickText(filter.window.decorView, "全部题型")
        val picking = AppHarness.nextStarted(filter)!!
        val categories = AppHarness.start<FilterCategoryActivity>(picking).get()
        AppHarness.idleUntil { "填空题" in texts(categories) }
        AppHarness.clickText(categories.window.decorView, "填空题")
        shadowOf(filter).receiveResult(picking, shadowOf(categories).resultCode, shadowOf(categories).resultIntent)
        assertTrue(texts(filter).contains("填空题"))
        AppHarness.clickText(filter.window.decorView, "确认")
        shadowOf(stats).receiveResult(filtering, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        AppHarness.idleUntil { list("unit").recycleAdapter.data.size == 1 }
        assertEquals(listOf(1744L), list("unit").recycleAdapter.data.map { it.question.id })

        // by knowledge point: 绝对值 keeps |-3| alone
        stats.findViewById<com.google.android.material.tabs.TabLayout>(R.id.teacher_errorbag_tab_layout).getTabAt(2)!!.view.performClick()
        AppHarness.settle()
        val byKnowledge = list("knowledge")
        fun pickKnowledge(name: String?) {
            AppHarness.clickText(byKnowledge.view!!, byKnowledge.moduleText.text.toString())
            val pick = AppHarness.nextStarted(stats)!!
            val knowledges = AppHarness.start<KnowledgeSelectActivity>(pick).get()
            AppHarness.idleUntil { "绝对值" in texts(knowledges) }
            assertTrue(texts(knowledges).contains("相反数"))
            name?.let { AppHarness.visibleRow(knowledges.window.decorView, it).findViewById<View>(R.id.check).performClick() }
            AppHarness.clickText(knowledges.window.decorView, "确定")
            shadowOf(stats).receiveResult(pick, shadowOf(knowledges).resultCode, shadowOf(knowledges).resultIntent)
            AppHarness.settle()
        }
        // confirming with none ticked keeps the list as it is
        pickKnowledge(null)
        assertEquals(2, byKnowledge.recycleAdapter.data.size)
        assertEquals("知识点", byKnowledge.moduleText.text.toString())
        pickKnowledge("绝对值")
        AppHarness.idleUntil { byKnowledge.recycleAdapter.data.size == 1 }
        AppHarness.settle()
        assertEquals(listOf(1744L), byKnowledge.recycleAdapter.data.map { it.question.id })
        assertTrue(texts(byKnowledge.view!!).containsAll(listOf("绝对值", "班级错误率: 100% (2/2)")))
        assertTrue(backend.requests.any { it.startsWith("GET /v3/teachers/clazzes/11/question_stat_records/by_knowledges") })
    }
}
