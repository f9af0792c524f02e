/*
 * Shows one test paper's questions inside a TestPaperActivity, using Serializable arguments packed
 * by newInstance. onLoadData reads those arguments back and, when the homework names a partition,
 * keeps only that partition's entries. It then parses the entries into heading-grouped sections
 * through TestableSession and TestableSectionBuilder and hands them to QuestionStatAdapter2. With
 * an answer sheet the adapter uses the FINISHED style, cloned answers and revision items; without
 * one it uses PENDING. Scrolling toggles the host's swipe-to-refresh and a divider, and question
 * taps go out through selectListener.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.bundleOf
import lib.common.layout.ContentLayout
import kotterknife.bindView

import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.testable.Answer
import com.ll100.leaf.ui.common.testable.PageDisplayStyle
import com.ll100.leaf.ui.common.testable.QuestionStatAdapter2
import com.ll100.leaf.ui.common.testable.TestableSectionBuilder
import com.ll100.leaf.ui.common.testable.TestableSession

@ContentLayout(R.layout.fragment_homework_testpaper_detail)
class TestPaperDetailFragment : BaseLeafFragment() {

    val recyclerView by bindView<RecyclerView>(R.id.recycler)
    val dividerView by bindView<View>(R.id.divider_view)
    val scrollView by bindView<NestedScrollView>(R.id.scroll_view)

    /**
     * Like testPaperInfo, assigned only in onLoadData, so reading it earlier throws.
     */
    lateinit var homework: CoursewareDetail
    private var answerSheet: AnswerSheet? = null

    lateinit var testPaperInfo: TestPaperContext

    /**
     * Read inside the adapter's lambda at tap time, so the host may set it after the adapter
     * exists; while null, taps do nothing.
     */
    var selectListener: ((questionId: Long) -> Unit)? = null

    companion object {
        fun newInstance(answerSheet: AnswerSheet?, homework: CoursewareDetail, workathon: Assignment, homeworkPaper: HomeworkPaperStatistic?, testPaperInfo: TestPaperContext?): TestPaperDetailFragment {
            return TestPaperDetailFragment().apply {
                arguments = bundleOf("homework" to homework, "workathon" to workathon, "testPaperInfo" to testPaperInfo).apply {
                    // A null answerSheet read back here is what later selects the PENDING display.
                    putSerializable("answerSheet", answerSheet)
                    putSerializable("homeworkPaper", homeworkPaper)
                }
            }
        }
    }

    override fun onLoadData() {
        // The safe cast yields null when the key holds null.
        answerSheet = arguments!!.getSerializable("answerSheet") as? AnswerSheet
        val homeworkPaper = arguments!!.getSerializable("homeworkPaper") as? HomeworkPaperStatistic
        val workathon = arguments!!.getSerializable("workathon") as Assignment
        homework = arguments!!.getSerializable("homework") as CoursewareDetail
        testPaperInfo = arguments!!.getSerializable("testPaperInfo") as TestPaperContext

        val testPaper = testPaperInfo.testPaper
        val schoolbook = homework.schoolbook

        // The cast assumes the host is TestPaperActivity; any other host throws
        // ClassCastException.
        val testPaperActivity = activity as TestPaperActivity
        // At scrollY 0 pull-to-refresh is on and the divider hidden; any positive offset turns
        // refresh off so a downward drag scrolls the content instead.
        scrollView.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > 0) {
                testPaperActivity.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                testPaperActivity.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }

        // 作业指定了分区时，只显示该分区的题目
        val partitionId = homework.testPaperPartitionId
        // clear and addAll change the shared list in place, so the session built below sees only
        // this partition's entries and the argument object itself is changed.
        if (partitionId != null) {
            val itemKeepers = testPaperInfo.testPaperEntries.filter { it.partitionId == partitionId }
            testPaperInfo.testPaperEntries.clear()
            testPaperInfo.testPaperEntries.addAll(itemKeepers)
        }

        val sessionFactory = TestableSession
        val session = sessionFactory.createFromTestPaper(testPaperInfo, userBaseActivity)
        val builder = TestableSectionBuilder(session)
        builder.parseEntries()
        val sections = builder.groupQuestionsByHeading()

        if (answerSheet != null) {
            // Cloning keeps the reset below from touching the sheet's own inputs.
            val answers: ArrayList<AnswerInput> = answerSheet!!.answerInputs.mapTo(arrayListOf()) { it.clone() }
            // When published scores are not allowed, every copied answer shows as processing with
            // no comment, hiding grading.
            if (!homework.isAllowStudentsPublishedScore) {
                answers.forEach {
                    it.state = AnswerState.processing
                    it.comment = null
                }
            }
            recyclerView.adapter = QuestionStatAdapter2(sections, PageDisplayStyle.FINISHED, { selectListener?.invoke(it) }, answerSheet!!.revisionItems, answers.mapTo(arrayListOf()) { Answer(it) })
        } else {
            recyclerView.adapter = QuestionStatAdapter2(sections, PageDisplayStyle.PENDING, { selectListener?.invoke(it) })
        }
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Scroll events go to the enclosing NestedScrollView, which drives the listener above.
        recyclerView.isNestedScrollingEnabled = false
    }

}
