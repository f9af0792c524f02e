package com.ll100.leaf

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import com.ll100.leaf.ui.student_workout.HomeworkDetailDialog
import com.ll100.leaf.ui.student_workout.HomeworkListFragment
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.ui.student_workout.TestPaperRevisingActivity
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.TestablePaperActivity
import com.ll100.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The student's homework tab: the lists, the test paper, revising, and the listening, reading and speaking homework. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StudentHomeworkTest {
    private lateinit var backend: StubBackend

    @Before
    fun startBackend() {
        backend = AppHarness.startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun homeworkTab(): Pair<FragmentActivity, HomeworkContainerFragment> {
        val main = AppHarness.signIn("student1", "secret1") as FragmentActivity
        main.findViewById<BottomNavigationView>(R.id.main_tab).findViewById<View>(R.id.student_homework).performClick()
        AppHarness.settle()
        val container = main.supportFragmentManager.fragments.first { it is HomeworkContainerFragment } as HomeworkContainerFragment
        return main to container
    }

    /** the homework names the list of tab [index] shows, once it has loaded */
    private fun listTexts(container: HomeworkContainerFragment, index: Int): List<String> {
        container.tabLayout.getTabAt(index)!!.select()
        val list = container.recycleAdapter.fragments[index] as HomeworkListFragment
        AppHarness.idleUntil { !list.swipeRefreshLayout.isRefreshing }
        AppHarness.settle()
        return allRows(list.recyclerView)
    }

    /** the texts of every row of a list, laid out at full length */
    private fun allRows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        return AppHarness.visibleTexts(list)
    }

    /** clicks the row of a list that shows [text] */
    private fun clickRow(root: View, text: String) {
        fun find(v: View): View? {
            if (v is TextView && v.text.toString() == text && v.isShown) return v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        var row = find(root) ?: throw AssertionError("no row shows $text")
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        AppHarness.settle()
    }

    private fun openHomework(main: Activity, container: HomeworkContainerFragment, tab: Int, name: String): Activity {
        listTexts(container, tab)
        clickRow((container.recycleAdapter.fragments[tab] as HomeworkListFragment).recyclerView, name)
        var next: android.content.Intent? = null
        AppHarness.idleUntil { next = AppHarness.nextStarted(main); next != null }
        return AppHarness.start<Activity>(next!!).get().also { AppHarness.settle() }
    }


    /** the views of the page of [paper] at [position], once rendered */
    private fun showPage(paper: TestablePaperActivity, position: Int): View {
        paper.viewPager.currentItem = position
        AppHarness.settle()
        val adapter = paper.viewPager.adapter as androidx.fragment.app.FragmentStatePagerAdapter
        val fragment = adapter.instantiateItem(paper.viewPager, position) as androidx.fragment.app.Fragment
        return fragment.view!!
    }

    private fun <T : View> viewsOf(root: View, type: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) out += type.cast(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    @Test
    fun browseTheTabsFilterBySubjectSeeTheBadgeAndACardsDetail() {
        val (main, container) = homeworkTab()
        val unfinished = listTexts(container, 0)
        assertTrue(unfinished.toString(), unfinished.containsAll(listOf("正数和负数 单元测验", "Unit 1 听力", "Unit 1 朗读")))
        assertFalse(unfinished.contains("有理数 课时练习"))
        // the unfinished homework (1 test paper + 4 English) and the one to revise make the badge of the homework tab
        val badge = main.findViewById<BottomNavigationView>(R.id.main_tab).getBadge(R.id.student_homework)
        assertEquals(9, badge?.number)
        assertEquals("待订正 ", container.tabLayout.getTabAt(1)!!.text.toString())
        val unrevised = listTexts(container, 1)
        assertTrue(unrevised.toString(), unrevised.contains("有理数的加法 小测") && unrevised.contains("待订正").not())
        assertFalse(unrevised.contains("正数和负数 单元测验"))
        val all = listTexts(container, 2)
        assertTrue(all.toString(), all.containsAll(listOf("有理数 课时练习", "有理数的加法 小测", "Unit 1 跟读", "待订正")))

        // a card's homework opens its screen, whose detail link shows the homework's detail dialog
        val paper = openHomework(main, container, 1, "有理数的加法 小测") as TestPaperActivity
        paper.headerView.detailShowTextView.performClick()
        AppHarness.settle()
        val dialog = ShadowDialog.getLatestDialog() as HomeworkDetailDialog
        val texts = AppHarness.visibleTexts(dialog.window!!.decorView)
        assertTrue(texts.toString(), texts.any { it.contains("李老师") } && texts.any { it.contains("七年级(1)班") })
        paper.finish()
        AppHarness.settle()

        // filter by subject: the popup lists 全部 and the student's subjects
        listTexts(container, 2)
        container.subjectFilter.performClick()
        AppHarness.settle()
        val popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
        val subjects = popup.contentView.findViewById<RecyclerView>(R.id.recycler)
        subjects.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        subjects.layout(0, 0, subjects.measuredWidth, subjects.measuredHeight)
        assertTrue(AppHarness.visibleTexts(subjects).toString(), AppHarness.visibleTexts(subjects).containsAll(listOf("全部", "数学", "英语")))
        clickRow(subjects, "英语")
        val english = listTexts(container, 2)
        assertTrue(english.toString(), english.contains("Unit 1 阅读") && !english.contains("有理数 课时练习"))
        assertTrue(backend.requests.any { it.startsWith("GET /v3/students/workathoner_infos_pagination") })

        AppHarness.savePng(AppHarness.capture(main), "student-homework-list.png")
    }

    @Test
    fun reviseTheWrongAnswerOfAHomework() {
        val (main, container) = homeworkTab()
        val paper = openHomework(main, container, 1, "有理数的加法 小测") as TestPaperActivity
        AppHarness.idleUntil { paper.revisionView.visibility == View.VISIBLE }
        paper.revisionView.performClick()
        var started: android.content.Intent? = null
        AppHarness.idleUntil { started = AppHarness.nextStarted(paper); started != null }
        val revising = AppHarness.start<TestPaperRevisingActivity>(started!!).get()
        AppHarness.settle()
        // the round shows the question answered wrong, (-3) + 2, on its last page with the submit button
        assertEquals(listOf(1333L), revising.presenter.pages.flatMap { it.entries }.mapNotNull { it.questionId })
        val page = (0 until revising.viewPager.adapter!!.count).asSequence().map { showPage(revising, it) }
            .first { viewsOf(it, OptionView::class.java).isNotEmpty() }
        // a round with nothing answered is refused
        revising.findViewById<TextView>(R.id.toolbar_menu2).performClick()
        AppHarness.settle()
        assertTrue(AppHarness.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains("不能交白卷"))
        ShadowDialog.getLatestDialog().dismiss()
        viewsOf(page, OptionView::class.java).first { AppHarness.visibleTexts(it).contains("A") }.performClick()
        AppHarness.settle()
        revising.findViewById<TextView>(R.id.toolbar_menu2).performClick()
        AppHarness.idleUntil { backend.requests.any { it.endsWith("/revise") } }
        AppHarness.settle()
        val stored = backend.state.getAsJsonArray("homework_papers").map { it.asJsonObject }.single { it.get("homework_id").asLong == 1302L }
        assertEquals(0, stored.get("unrevised_count").asInt)
        assertEquals(true, stored.get("revised").asBoolean)
        revising.finish()
        paper.finish()
        AppHarness.settle()
        container.recycleAdapter.fragments.forEach { it.startRefresh() }
        assertFalse(listTexts(container, 1).contains("有理数的加法 小测"))
    }
}
