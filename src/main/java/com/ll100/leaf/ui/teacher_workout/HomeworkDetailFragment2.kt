/*
 * Builds a per-question statistics screen for a homework from data already loaded by its hosting
 * HomeworkMainActivity. onLoadData copies the activity's homework, students, paper and answer
 * sheets, then buildQuestionMaps folds every sheet's answer inputs into two maps keyed by question
 * id and then sheet id. Those same map objects are handed to QuestionStatAdapter, which lists
 * questions grouped by heading. Tapping a question packs the shared data into a bucket and opens
 * WorkathonersQuestionStateActivity for a result.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerSheetBundle
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.testable.TestableSectionBuilder
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.utils.add2
import lib.common.layout.ContentLayout
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.internals.AnkoInternals
import kotterknife.bindView
import java.io.Serializable

@ContentLayout(R.layout.fragment_homework_detail)
class HomeworkDetailFragment2 : BaseLeafFragment() {

    lateinit var homework: CoursewareDetail
    /**
     * Left empty when the homework does not allow published class scores, so both question maps
     * also stay empty.
     */
    var answerSheets: ArrayList<AnswerSheet> = arrayListOf()
        private set
    var workathoners: List<ClassStudent> = arrayListOf()
        private set

    /**
     * Cached size of workathoners, passed to the adapter.
     */
    private var workathonerCount: Int = 0

    // per question -> (per answerSheetId -> AnswerState)
    private var questionStates: MutableMap<Long, MutableMap<Long, AnswerState>> = HashMap()

    // 該題目所有分數加總
    private var questionScores: MutableMap<Long, MutableMap<Long, BigFraction>> = HashMap()

    val recyclerView by bindView<RecyclerView>(R.id.recycler)
    val dividerView by bindView<View>(R.id.divider_view)
    val scrollView by bindView<NestedScrollView>(R.id.scroll_view)

    lateinit var interpretation: Interpretation
    lateinit var testPaperInfo: TestPaperContext
    lateinit var recycleAdapter: QuestionStatAdapter

    companion object {
        fun newInstance(): HomeworkDetailFragment2 {
            return HomeworkDetailFragment2()
        }
    }

    /**
     * Clears the maps in place rather than replacing them, so an adapter already holding these map
     * objects sees the rebuilt contents.
     */
    private fun buildQuestionMaps() {
        questionStates.clear()
        questionScores.clear()

        answerSheets.forEach { sheet ->
            sheet.answerInputs.forEach { input ->
                val qid = input.questionId
                // 統計狀態
                val stateMapForQuestion = questionStates.getOrPut(qid) { hashMapOf() }
                // Null on a sheet's first input for this question.
                val currentState = stateMapForQuestion[sheet.id]
                val states = arrayListOf(AnswerState.pending, AnswerState.wrong, AnswerState.correct)
                // Keeps the earliest state in the pending, wrong, correct order. takeWhile returns
                // only the states ranked before the current one, and filter keeps the input's
                // state only if it is among them. For example, current correct with input wrong
                // gives [pending, wrong], so wrong is stored. Current wrong with input correct
                // gives [pending], so wrong stays. An input whose state is not in the list never
                // changes the entry.
                val stateIndex = states.takeWhile { currentState != it }.filter { input.state == it }
                stateIndex.forEach { stateMapForQuestion[sheet.id] = it }

                // 統計分數
                val scoreMapForQuestion = questionScores.getOrPut(qid) { hashMapOf() }
                // Sums every input's score for this question on one sheet, with a missing score
                // counted as zero.
                val newScore = (scoreMapForQuestion[sheet.id] ?: BigFraction.ZERO) add2 (input.score ?: BigFraction.ZERO)
                scoreMapForQuestion[sheet.id] = newScore
            }
        }
    }

    override fun onLoadData() {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        val b = (activity as HomeworkMainActivity)

        homework = b.homework
        workathoners = b.workathoners
        workathonerCount = workathoners.count()
        // Both paper context and interpretation must already be loaded by the activity, or these
        // lines throw.
        testPaperInfo = b.testPaperInfo!!
        interpretation = b.interpretation!!
        if (homework.isAllowClazzPublishedScore) {
            answerSheets = b.answerSheets as ArrayList<AnswerSheet>
        } else {
            answerSheets = arrayListOf()
        }
        // Must run before the adapter below is built, since the adapter reads these maps.
        buildQuestionMaps()

        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > 0) {
                b.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                b.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })

        val userSession = TestableSession.createFromTestPaper(testPaperInfo, userBaseActivity)
        val sectionBuilder = TestableSectionBuilder(userSession)
        sectionBuilder.parseEntries()
        val questionGroups = sectionBuilder.groupQuestionsByHeading()

        recycleAdapter = QuestionStatAdapter(
            questionGroups,
            questionStates,
            questionScores,
            workathonerCount,
            answerSheets,
            userSession.questionRepo,
            { questionEntry: PaperItem ->
                val question = userSession.questionRepo.index.findLast(questionEntry.questionId ?: -1L)!!

                // The suite may be null and is passed on as-is.
                val suite = userSession.suiteRepo.index.findLast(question.suiteId ?: -1L)

                // bundle 轉交的資訊
                val bundle = userBaseActivity.bucketStore.createBucket()
                bundle.save("testPaperInfo", testPaperInfo)
                bundle.save("homework", homework)
                bundle.save("questionEntry", questionEntry)
                bundle.save("interpretation", interpretation)
                bundle.save("answerSheetList", AnswerSheetBundle(answerSheets))

                // Bucket entries are spread into the same intent extras as the students list and
                // the suite.
                val pairs = arrayOf<Pair<String, Any?>>("workathoners" to (workathoners as Serializable), *bundle.toPairs(), "questionSuite" to suite)
                startActivityForResult(AnkoInternals.createIntent(userBaseActivity, WorkathonersQuestionStateActivity::class.java, pairs), HomeworkMainActivity.getRequestCode())
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = recycleAdapter
        // Lets the enclosing NestedScrollView do the scrolling, which the scroll listener above
        // depends on.
        recyclerView.isNestedScrollingEnabled = false

    }
}
