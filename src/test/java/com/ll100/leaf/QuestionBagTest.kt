/*
 * Drives the teacher's question bag tab against a StubBackend under Robolectric: choosing a
 * subject, the "my" and "school" paper lists, adding questions several ways and building or
 * previewing a paper. Every test begins in bagTab, which signs in as a teacher, opens the tab and
 * waits for the "my" page to load. Robolectric only records the screens an activity starts, so
 * each test takes that intent from nextStarted and starts the screen itself. For a picker, it also
 * hands the picker's result code and intent back to the caller with receiveResult. Assertions read
 * visible texts, the badge count on the floating button, and the backend's state JSON or its
 * request log.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.ll100.bang_math.R
import android.content.Intent
import android.widget.NumberPicker
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.teacher_homework.PublishFilterDialog
import org.robolectric.RuntimeEnvironment
import com.ll100.leaf.ui.teacher_cart.CartAddListActivity
import com.ll100.leaf.ui.teacher_cart.CartCreateDialog
import com.ll100.leaf.ui.teacher_cart.CartListByGradeFragment
import com.ll100.leaf.ui.teacher_cart.CartFromUnitFragment
import com.ll100.leaf.ui.teacher_cart.CartFromTextbookFragment
import com.ll100.leaf.ui.teacher_cart.TextbookSelectActivity
import com.ll100.leaf.ui.teacher_cart.CartQuestionListActivity
import com.ll100.leaf.ui.teacher_cart.CartSimilarActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import com.ll100.leaf.ui.teacher_cart.KnowledgeSelectActivity
import com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
import com.andremion.counterfab.CounterFab
import android.widget.EditText
import org.robolectric.shadows.ShadowToast
import com.ll100.leaf.ui.teacher_cart.CartSelectGradeActivity
import com.ll100.leaf.ui.teacher_cart.CartSelectSubjectActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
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
import org.robolectric.shadows.ShadowDialog

/** The teacher's question bag tab: its subject, the test papers made from it, the bag itself. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class QuestionBagTest {
    /**
     * A new stub backend for each test, so changes to coursewares made by one test do not reach
     * the next.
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
     * Returns the main activity once the "my" page lists "整式 周测", so every test starts with the
     * paper lists loaded.
     */
    private fun bagTab(): FragmentActivity {
        val main = AppHarness.signIn("teacher1", "secret3") as FragmentActivity
        main.findViewById<View>(R.id.teacher_cart).performClick()
        // page is null until the fragment and its view exist; the elvis turns that into false so
        // the wait keeps going.
        AppHarness.idleUntil { page(main, "my")?.let { "整式 周测" in it } ?: false }
        return main
    }

    /**
     * single() throws unless exactly one TeacherCartFragment is attached to the main activity.
     */
    private fun bagFragment(main: FragmentActivity) = main.supportFragmentManager.fragments.filterIsInstance<TeacherCartFragment>().single()

    /** the pages the bag's tab holds in its own fragment manager */
    private fun bagPages(main: FragmentActivity) = main.supportFragmentManager.fragments
        .filterIsInstance<TeacherCartFragment>().flatMap { it.childFragmentManager.fragments }

    /**
     * Unlike page, this throws when no page carries the filter, so it is only used once the page
     * is known to exist.
     */
    private fun pageFragment(main: FragmentActivity, filter: String) = bagPages(main)
        .filterIsInstance<CartListByGradeFragment>().first { it.arguments?.getString("filter") == filter }

    /** the texts on the "my" or "school" page of the bag's test papers */
    private fun page(main: FragmentActivity, filter: String): List<String>? = bagPages(main)
        .filterIsInstance<CartListByGradeFragment>().firstOrNull { it.arguments?.getString("filter") == filter }
        ?.view?.let { AppHarness.visibleTexts(it) }

    /** the bag's screen, opened from the tab's floating button */
    private fun openBag(main: FragmentActivity): CartQuestionListActivity {
        // The floating button is the CounterFab whose count the tests read as the bag's badge.
        bagFragment(main).view!!.findViewById<View>(R.id.teacher_cart_publish_float).performClick()
        val bag = AppHarness.start<CartQuestionListActivity>(AppHarness.nextStarted(main)!!).get()
        // "增加习题" is the add-questions entry, so its text marks the bag screen as rendered.
        AppHarness.idleUntil { "增加习题" in texts(bag) }
        return bag
    }

    private fun texts(activity: Activity) = AppHarness.visibleTexts(activity.window.decorView)

    /**
     * The ids of the coursewares held in the backend's state, used to check that a deletion
     * reached the server.
     */
    private fun coursewareIds() = backend.state.getAsJsonArray("coursewares").map { it.asJsonObject.get("id").asLong }

    @Test
    fun teacherPicksTheSubjectOfTheBag() {
        val main = bagTab()
        // The toolbar menu text is the bag's current subject and starts as "数学".
        val subject = bagFragment(main).view!!.findViewById<TextView>(R.id.toolbar_menu)
        assertEquals("数学", subject.text.toString())
        subject.performClick()
        // Kept so the picker's result can be delivered against the same request below.
        val request = AppHarness.nextStarted(main)!!
        val picker = AppHarness.start<CartSelectSubjectActivity>(request).get()
        AppHarness.idleUntil { "英语" in texts(picker) }
        assertTrue(texts(picker).contains("数学"))
        AppHarness.savePng(AppHarness.capture(picker), "cart-select-subject.png")
        AppHarness.clickText(picker.window.decorView, "英语")
        shadowOf(main).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The wait ends when "整式 周测" leaves the "my" page, which shows that the list was reloaded
        // for the new subject.
        AppHarness.idleUntil { page(main, "my")?.contains("整式 周测") == false }
        assertEquals("英语", subject.text.toString())
        assertEquals(false, page(main, "my")!!.contains("有理数 单元测验"))
    }

    @Test
    fun teacherSeesHerAndTheSchoolsTestPapersByGradeSharesDeletesAndPublishesOne() {
        val main = bagTab()
        // mine, newest first; the school's shared ones, of any teacher
        assertTrue(page(main, "my")!!.containsAll(listOf("整式 周测", "有理数 单元测验", "组卷人: 王老师", "1题 (5分)")))
        // The "school" page loads apart from the "my" page, so it is waited on before its texts
        // are read.
        AppHarness.idleUntil { page(main, "school")?.let { "一元一次方程 练习" in it } ?: false }
        assertTrue(page(main, "school")!!.containsAll(listOf("整式 周测", "组卷人: 李老师")))
        // "有理数 单元测验" is on the "my" page but not on the "school" page until it is shared below.
        assertEquals(false, page(main, "school")!!.contains("有理数 单元测验"))
        AppHarness.savePng(AppHarness.capture(main), "cart-my-test-papers.png")

        // the school's list by grade
        val school = pageFragment(main, "school")
        // The filter row opens the grade picker for the school page only.
        school.view!!.findViewById<View>(R.id.filter_layout).performClick()
        val request = AppHarness.nextStarted(main)!!
        val grades = AppHarness.start<CartSelectGradeActivity>(request).get()
        AppHarness.idleUntil { "八年级" in texts(grades) }
        AppHarness.clickText(grades.window.decorView, "八年级")
        shadowOf(main).receiveResult(request, shadowOf(grades).resultCode, shadowOf(grades).resultIntent)
        // After picking "八年级", the school list drops "整式 周测" and keeps "一元一次方程 练习".
        AppHarness.idleUntil { page(main, "school")?.contains("整式 周测") == false }
        assertTrue(page(main, "school")!!.containsAll(listOf("八年级", "一元一次方程 练习")))

        // share my paper with the school, then delete it: it leaves my list
        val mine = pageFragment(main, "my").view!!
        // Opens the row's more menu, picks the item from the popup, then confirms the AlertDialog
        // with its positive button; the settles let the popup and the dialog appear before they
        // are used.
        fun menuOf(name: String, item: String) {
            AppHarness.visibleRow(mine, name).findViewById<View>(R.id.more_event).performClick()
            AppHarness.settle()
            AppHarness.clickPopupItem(item)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHarness.settle()
        }
        menuOf("有理数 单元测验", "公开组题")
        // 1730 is the courseware behind "有理数 单元测验", as the preview test's request log also shows;
        // sharing sets its shared flag in the backend.
        assertEquals(true, backend.state.getAsJsonArray("coursewares").map { it.asJsonObject }.first { it.get("id").asLong == 1730L }.get("shared").asBoolean)
        menuOf("有理数 单元测验", "删除")
        AppHarness.idleUntil { page(main, "my")?.contains("有理数 单元测验") == false }
        // Deleting removes the courseware from the backend's state, not only from the list.
        assertEquals(false, 1730L in coursewareIds())
        assertTrue(page(main, "my")!!.contains("整式 周测"))

        // tapping a paper offers to publish it: the class list opens (publishing itself is the homework tab's job)
        AppHarness.clickText(mine, "整式 周测")
        // Tapping a paper opens a list dialog: item 0 leads to the class list, and item 1 to the
        // preview (see the preview test).
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(choice.listView).performItemClick(0)
        // Only the recorded intent's target is checked; the class list itself is never started.
        assertEquals(ClazzListActivity::class.java.name, AppHarness.nextStarted(main)!!.component!!.className)
    }
    @Test
    fun teacherAddsQuestionsByKnowledgePointAndBuildsATestPaperFromTheBag() {
        val main = bagTab()
        val badge = bagFragment(main).view!!.findViewById<CounterFab>(R.id.teacher_cart_publish_float)
        // The badge starts at 0 because the bag is empty for this teacher.
        assertEquals(0, badge.count)
        badge.performClick()
        val bag = AppHarness.start<CartQuestionListActivity>(AppHarness.nextStarted(main)!!).get()
        AppHarness.idleUntil { "共0题" in texts(bag) }
        // an empty bag makes no test paper
        bag.findViewById<View>(R.id.cart_question_publish).performClick()
        assertEquals("没有题目可供操作", ShadowToast.getTextOfLatestToast())
        // An empty bag shows only the toast and starts no screen.
        assertEquals(null, AppHarness.nextStarted(bag))

        // add the two questions on 相反数
        AppHarness.clickText(bag.window.decorView, "增加习题")
        val add = AppHarness.start<CartAddListActivity>(AppHarness.nextStarted(bag)!!).get()
        AppHarness.settle()
        AppHarness.clickText(add.window.decorView, "选择知识点")
        val pick = AppHarness.nextStarted(add)!!
        val knowledges = AppHarness.start<KnowledgeSelectActivity>(pick).get()
        AppHarness.idleUntil { "绝对值" in texts(knowledges) }
        AppHarness.visibleRow(knowledges.window.decorView, "相反数").findViewById<View>(R.id.check).performClick()
        AppHarness.clickText(knowledges.window.decorView, "确定")
        shadowOf(add).receiveResult(pick, shadowOf(knowledges).resultCode, shadowOf(knowledges).resultIntent)
        // The two questions on "相反数" are both labelled "选择题", so a count of two shows that both
        // loaded.
        AppHarness.idleUntil { texts(add).count { it == "选择题" } == 2 }
        AppHarness.savePng(AppHarness.capture(add), "cart-add-by-knowledge.png")
        val list = add.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview)
        // Picks the first two rows of the list, which are the two loaded questions.
        for (i in 0 until 2) list.getChildAt(i).findViewById<View>(R.id.errorbag_selected_icon).performClick()
        AppHarness.settle()
        // The badge on the main tab follows the bag, so selections made on the add screen raise it
        // to 2.
        assertEquals(2, badge.count)
        // The bag screen, still open under the add screen, refreshes to "共2题".
        AppHarness.idleUntil { "共2题" in texts(bag) }
        AppHarness.savePng(AppHarness.capture(bag), "cart-question-list.png")

        // build a test paper from them: a name is required
        bag.findViewById<View>(R.id.cart_question_publish).performClick()
        val create = AppHarness.start<CartCreateDialog>(AppHarness.nextStarted(bag)!!).get()
        AppHarness.settle()
        create.findViewById<View>(R.id.filter_confirm).performClick()
        // Confirming with an empty name only shows the toast and creates nothing.
        assertEquals("请填写课件名称", ShadowToast.getTextOfLatestToast())
        // The latest dialog is the progress dialog that the confirm opened, and it must be
        // dismissed again after the failed check.
        assertTrue("the progress closes again", ShadowDialog.getLatestDialog().let { it is android.app.ProgressDialog && !it.isShowing })
        create.findViewById<EditText>(R.id.cart_test_paper_title).setText("相反数 小测")
        create.findViewById<View>(R.id.filter_confirm).performClick()
        AppHarness.idleUntil { create.isFinishing }
        // The newest courseware in the backend's state is the one just built.
        val paper = backend.state.getAsJsonArray("coursewares").map { it.asJsonObject }.last()
        assertEquals("相反数 小测", paper.get("name").asString)
        // The question ids are the two questions that were picked from "相反数".
        assertEquals(listOf(1740L, 1742L), paper.getAsJsonArray("question_ids").map { it.asLong })
        AppHarness.idleUntil { page(main, "my")?.contains("相反数 小测") == true }
        // "2题 (10分)" is shown for the two-question paper, next to "1题 (5分)" for a one-question
        // paper in the list test.
        assertTrue(page(main, "my")!!.contains("2题 (10分)"))
        // Building the paper empties the bag, so the badge drops back to 0.
        assertEquals(0, badge.count)
    }
    @Test
    fun theUnitFilterTakesTheFirstModuleAgainAfterAnother() {
        // Each module is a Textbook with one unit whose id is the module's id plus 1, so 1710 has
        // unit 1711 and 1720 has unit 1721.
        fun module(id: Long, name: String) = Textbook().apply { this.id = id; this.name = name; units = listOf(Unit2("$name 第一节").apply { this.id = id + 1 }) }
        val filter = AppHarness.start<PublishFilterDialog>(Intent(RuntimeEnvironment.getApplication(), PublishFilterDialog::class.java)
            .putExtra("unitModules", arrayListOf(module(1710, "第一章"), module(1720, "第二章")))
            .putExtra("selectedUnitModuleId", 1710L).putExtra("selectedUnitId", 1711L)).get()
        // Picks the second module, then the first one again, so the last choice must restore "第一章"
        // and id 1710.
        for (index in listOf(1, 0)) {
            filter.moduleText.performClick()
            // The latest dialog is the picker that the module click opened.
            val picker = ShadowDialog.getLatestDialog().window!!.decorView
            val wheel = viewsOf(picker).filterIsInstance<NumberPicker>().first()
            // The private setValueInternal is called with true so that the wheel's value-change
            // listener runs, which setValue does not do.
            NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java).apply { isAccessible = true }.invoke(wheel, index, true)
            // The last view whose class is exactly TextView and that has a click listener is
            // clicked to accept the wheel's value.
            viewsOf(picker).last { it.javaClass == TextView::class.java && it.hasOnClickListeners() }.performClick()
        }
        assertEquals("第一章", filter.moduleText.text.toString())
        filter.confirmButton.performClick()
        // The default of -1 would show up if the extra were missing from the result.
        assertEquals(1710L, shadowOf(filter).resultIntent.getLongExtra("selectedUnitModuleId", -1))
    }

    /**
     * Lists the root and then, depth first, every view below it.
     */
    private fun viewsOf(root: View): List<View> = listOf(root) + if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { viewsOf(root.getChildAt(it)) } else emptyList()

    @Test
    fun teacherAddsAQuestionByUnitAndCategory() {
        val main = bagTab()
        val bag = openBag(main)
        AppHarness.clickText(bag.window.decorView, "增加习题")
        val add = AppHarness.start<CartAddListActivity>(AppHarness.nextStarted(bag)!!).get()
        AppHarness.settle()
        // Tab 1 of the add screen is the by-unit list.
        add.findViewById<com.google.android.material.tabs.TabLayout>(R.id.teacher_cart_tab_layout).getTabAt(1)!!.view.performClick()
        AppHarness.settle()
        val byUnit = add.supportFragmentManager.fragments.filterIsInstance<CartFromUnitFragment>().single().view!!
        AppHarness.clickText(byUnit, "请选择模块")
        // Confirming the module dialog without turning the wheel accepts the module it shows
        // first.
        AppHarness.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        AppHarness.idleUntil { "|-3| 等于多少" in AppHarness.visibleTexts(byUnit) }
        assertTrue(AppHarness.visibleTexts(byUnit).containsAll(listOf("第一章 有理数", "1.1 正数和负数", "5 的相反数是 ( )", "-7 的相反数是 ( )")))

        AppHarness.clickText(byUnit, "全部题型")
        val pick = AppHarness.nextStarted(add)!!
        val categories = AppHarness.start<FilterCategoryActivity>(pick).get()
        AppHarness.idleUntil { "填空题" in texts(categories) }
        AppHarness.savePng(AppHarness.capture(categories), "cart-filter-category.png")
        AppHarness.clickText(categories.window.decorView, "填空题")
        shadowOf(add).receiveResult(pick, shadowOf(categories).resultCode, shadowOf(categories).resultIntent)
        // Filtering to "填空题" removes the choice question "5 的相反数是 ( )" and keeps "|-3| 等于多少".
        AppHarness.idleUntil { "5 的相反数是 ( )" !in AppHarness.visibleTexts(byUnit) }
        assertTrue(AppHarness.visibleTexts(byUnit).containsAll(listOf("填空题", "|-3| 等于多少")))
        AppHarness.savePng(AppHarness.capture(add), "cart-add-by-unit.png")

        AppHarness.visibleRow(byUnit, "|-3| 等于多少").findViewById<View>(R.id.errorbag_selected_icon).performClick()
        // The bag screen behind the add screen updates to one question.
        AppHarness.idleUntil { "共1题" in texts(bag) }
        assertTrue(texts(bag).contains("|-3| 等于多少"))
        assertEquals(1, bagFragment(main).view!!.findViewById<CounterFab>(R.id.teacher_cart_publish_float).count)
    }

    @Test
    fun teacherAddsASimilarQuestionToTheBag() {
        val main = bagTab()
        val bag = openBag(main)
        AppHarness.clickText(bag.window.decorView, "增加习题")
        val add = AppHarness.start<CartAddListActivity>(AppHarness.nextStarted(bag)!!).get()
        AppHarness.settle()
        AppHarness.clickText(add.window.decorView, "选择知识点")
        val pick = AppHarness.nextStarted(add)!!
        val knowledges = AppHarness.start<KnowledgeSelectActivity>(pick).get()
        AppHarness.idleUntil { "相反数" in texts(knowledges) }
        AppHarness.visibleRow(knowledges.window.decorView, "相反数").findViewById<View>(R.id.check).performClick()
        AppHarness.clickText(knowledges.window.decorView, "确定")
        shadowOf(add).receiveResult(pick, shadowOf(knowledges).resultCode, shadowOf(knowledges).resultIntent)
        AppHarness.idleUntil { "5 的相反数是 ( )" in texts(add) }
        AppHarness.visibleRow(add.window.decorView, "5 的相反数是 ( )").findViewById<View>(R.id.errorbag_selected_icon).performClick()
        AppHarness.idleUntil { "共1题" in texts(bag) }

        // the question's menu finds the questions of its knowledge point that the bag lacks
        AppHarness.visibleRow(bag.window.decorView, "5 的相反数是 ( )").findViewById<View>(R.id.more_event).performClick()
        AppHarness.settle()
        // "相似题" opens a list of questions of the same knowledge point.
        AppHarness.clickPopupItem("相似题")
        val similar = AppHarness.start<CartSimilarActivity>(AppHarness.nextStarted(bag)!!).get()
        AppHarness.idleUntil { "-7 的相反数是 ( )" in texts(similar) }
        // The question already in the bag is left out of the similar list.
        assertEquals(false, texts(similar).contains("5 的相反数是 ( )"))
        AppHarness.savePng(AppHarness.capture(similar), "cart-similar.png")
        AppHarness.visibleRow(similar.window.decorView, "-7 的相反数是 ( )").findViewById<View>(R.id.errorbag_selected_icon).performClick()
        // Ticking a similar question opens an AppCompat list dialog; its item 0 adds the question
        // and closes the similar screen.
        shadowOf((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView!!).performItemClick(0)
        assertTrue(similar.isFinishing)
        AppHarness.idleUntil { "共2题" in texts(bag) }
        assertTrue(texts(bag).containsAll(listOf("5 的相反数是 ( )", "-7 的相反数是 ( )")))
        assertEquals(2, bagFragment(main).view!!.findViewById<CounterFab>(R.id.teacher_cart_publish_float).count)
    }

    /** The preview: a paper of mine opens on its questions */
    @Test
    fun teacherPreviewsATestPaperOfHers() {
        val main = bagTab()
        AppHarness.clickText(pageFragment(main, "my").view!!, "有理数 单元测验")
        // Item 1 of the paper's dialog asks for the preview.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        var next: android.content.Intent? = null
        // The preview is started only after some idling, so nextStarted is polled and the intent
        // is kept in next.
        AppHarness.idleUntil { next = AppHarness.nextStarted(main); next != null }
        val preview = AppHarness.start<TestPaperPageActivity>(next!!).get()
        AppHarness.settle()
        val pages = preview.viewPager.adapter as androidx.fragment.app.FragmentStatePagerAdapter
        // Each pager position is selected and settled before its page fragment is read, so every
        // question's texts are collected in order.
        val shown = (0 until pages.count).flatMap { i ->
            preview.viewPager.currentItem = i
            AppHarness.settle()
            AppHarness.visibleTexts((pages.instantiateItem(preview.viewPager, i) as androidx.fragment.app.Fragment).view!!)
        }
        // both questions, each with its right answer
        assertTrue(shown.toString(), shown.containsAll(listOf("1.  5 的相反数是 ( )", "2.  -7 的相反数是 ( )")))
        // The text after each "正确答案" label is that question's answer, so the list reads "B" for
        // the first question and "A" for the second.
        assertEquals(listOf("B", "A"), shown.indices.filter { shown[it] == "正确答案" }.map { shown[it + 1] })
        preview.viewPager.currentItem = 0
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(preview), "cart-test-paper-preview.png")
        // The preview fetched both the paper and its interpretation for courseware 1730.
        assertTrue(backend.requests.containsAll(listOf("GET /v3/teachers/test_paper_infos/courseware-1730", "GET /v3/teachers/test_paper_infos/courseware-1730/interpretation")))
    }

    /** 按辅导书: the questions of one courseware of the schoolbook's textbooks */
    @Test
    fun teacherAddsAQuestionByTextbook() {
        val main = bagTab()
        val bag = openBag(main)
        AppHarness.clickText(bag.window.decorView, "增加习题")
        val add = AppHarness.start<CartAddListActivity>(AppHarness.nextStarted(bag)!!).get()
        AppHarness.settle()
        // Tab 2 of the add screen is the by-textbook list.
        add.findViewById<com.google.android.material.tabs.TabLayout>(R.id.teacher_cart_tab_layout).getTabAt(2)!!.view.performClick()
        AppHarness.settle()
        val byTextbook = add.supportFragmentManager.fragments.filterIsInstance<CartFromTextbookFragment>().single().view!!
        // nothing chosen yet: no questions are asked for
        assertEquals(false, AppHarness.visibleTexts(byTextbook).contains("5 的相反数是 ( )"))
        AppHarness.clickText(byTextbook, "选择辅导书")
        val pick = AppHarness.nextStarted(add)!!
        val select = AppHarness.start<TextbookSelectActivity>(pick).get()
        AppHarness.idleUntil { "其他" in texts(select) }
        // open the group and the textbook, tick the courseware
        for (name in listOf("其他", "第一章 有理数")) {
            // The indicator opens a row: first the group "其他", then the textbook inside it, so
            // that the courseware row becomes visible.
            AppHarness.visibleRow(select.window.decorView, name).findViewById<View>(R.id.indicator).performClick()
            AppHarness.settle()
        }
        AppHarness.visibleRow(select.window.decorView, "正数和负数 课时练习").findViewById<View>(R.id.check).performClick()
        AppHarness.settle()
        AppHarness.savePng(AppHarness.capture(select), "cart-textbook-select.png")
        AppHarness.clickText(select.window.decorView, "确认")
        shadowOf(add).receiveResult(pick, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // Questions load only after the courseware is chosen and the picker's result is delivered.
        AppHarness.idleUntil { "|-3| 等于多少" in AppHarness.visibleTexts(byTextbook) }
        assertTrue(AppHarness.visibleTexts(byTextbook).containsAll(listOf("正数和负数 课时练习", "5 的相反数是 ( )", "-7 的相反数是 ( )")))
        AppHarness.savePng(AppHarness.capture(add), "cart-add-by-textbook.png")
        AppHarness.visibleRow(byTextbook, "|-3| 等于多少").findViewById<View>(R.id.errorbag_selected_icon).performClick()
        AppHarness.idleUntil { "共1题" in texts(bag) }
        assertEquals(1, bagFragment(main).view!!.findViewById<CounterFab>(R.id.teacher_cart_publish_float).count)
    }
}
