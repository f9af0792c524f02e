/*
 * Lists the test-paper questions that still have pending answer inputs and opens a checking screen
 * for whichever one is tapped. onSafeCreate reads the homework, students, paper context,
 * interpretation and answer sheets from the intent. refreshQuestionItems then groups the pending
 * sheets by question, and setupQuestionList binds that grouping to the RecyclerView. When the
 * checking screen returns, onActivityResult strips the handled inputs, rebuilds the grouping, and
 * closes once nothing is pending. refreshQuestionItems must run before setupQuestionList because
 * it assigns questionRepo and suiteRepo.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.ui.common.testable.EntryContainer
import com.ll100.leaf.ui.common.testable.QuestionItem
import java.io.Serializable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_homework_check_preview)
class CheckTestPaperActivity : AuthenticatedActivity() {
  companion object {
    /**
     * checkedRequestCode is the request code used to launch the checking screen, and both
     * constants are compared against the returned result code in onActivityResult.
     */
    val checkedRequestCode = 101
    val uncheckedRequestCode = 103
  }

  val checkPreviewRecycleView: RecyclerView by bindView(R.id.homework_check_preview_recycle)

  lateinit var homework: CoursewareDetail
  lateinit var answerSheets: ArrayList<AnswerSheet>
  lateinit var testPaperInfo: TestPaperContext
  lateinit var interpretation: Interpretation
  lateinit var suiteRepo: SuiteRepo
  lateinit var questionRepo: ItemIdQuery
  var workathoners: ArrayList<ClassStudent> = arrayListOf()
    private set

  private var questionIds = arrayListOf<Long>()
  /**
   * Maps each question id to the sheets holding at least one pending input for it; a set keeps a
   * sheet with several pending inputs on one question from appearing twice.
   */
  var answerSheetsByQuestionId: MutableMap<Long, MutableSet<AnswerSheet>> = hashMapOf()
    private set

  /**
   * Rebuilt in place by refreshQuestionItems, in paper entry order, and handed to each new
   * adapter.
   */
  private val questionItems = arrayListOf<EntryContainer>()

  private fun setupQuestionList() {
    // The tap callback looks up the question and its suite, then passes only that question's
    // pending sheets to CheckQuestionActivity.
    checkPreviewRecycleView.adapter = HomeworkCheckPagerAdapter(questionItems, answerSheetsByQuestionId, questionRepo) { questionEntry ->
      val question = questionRepo.index.findLast(questionEntry.questionId ?: -1L)!!
      val suite = suiteRepo.index.findLast(question.suiteId ?: -1L)
      val questionAnswerSheets = answerSheetsByQuestionId[question.id]?.toList()
      startActivityForResult(
          intentFor<CheckQuestionActivity>(
              "testPaperInfo" to testPaperInfo,
              "questionEntry" to questionEntry,
              "answerSheets" to (questionAnswerSheets as Serializable),
              "workathoners" to (workathoners as Serializable),
              "homework" to homework,
              "interpretation" to interpretation,
              "suite" to suite
          ),
          checkedRequestCode
      )
    }
    checkPreviewRecycleView.layoutManager = LinearLayoutManager(this)
    (checkPreviewRecycleView.adapter as HomeworkCheckPagerAdapter).notifyDataSetChanged()
  }

  private fun refreshQuestionItems() {
    questionIds.clear()
    questionItems.clear()
    answerSheetsByQuestionId.clear()

    // Group answer sheets by question for inputs still waiting to be checked
    answerSheets.forEach { sheet ->
      sheet.answerInputs.forEach { input ->
        if (input.state == AnswerState.pending) {
          // Creates the set the first time a question id is seen.
          answerSheetsByQuestionId[input.questionId] = answerSheetsByQuestionId[input.questionId] ?: mutableSetOf()
          answerSheetsByQuestionId[input.questionId]!!.add(sheet)
        }
      }
    }

    // A homework with a partition id lists only that partition's entries; otherwise the whole
    // paper is used.
    val testPaperPartitionId = homework.testPaperPartitionId
    val entries = if (testPaperPartitionId != null) {
      testPaperInfo.testPaperEntries.filter { it.partitionId == testPaperPartitionId }
    } else {
      testPaperInfo.testPaperEntries
    }

    // Both repos are rebuilt on every refresh, before the entry loop and the adapter callback read
    // them.
    questionRepo = testPaperInfo.buildQuestionRepo()
    suiteRepo = testPaperInfo.buildSuiteRepo()

    entries.forEach { entry ->
      if (!entry.isQuestion) {
        return@forEach
      }

      val question = questionRepo.index.findLast(entry.questionId!!)!!
      // Only questions with pending sheets are listed. For example, if sheet A has q1 pending and
      // q2 checked, and sheet B has q1 pending, the map is {q1: {A, B}} and only q1 is listed.
      if (answerSheetsByQuestionId[question.id] != null) {
        questionItems.add(QuestionItem.FACTORY.create(entry, question))
      }
    }
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // Each extra is cast directly, so the launching screen must supply every one of these keys.
    homework = intent.getSerializableExtra("homework") as CoursewareDetail
    workathoners = intent.getSerializableExtra("workathoners") as ArrayList<ClassStudent>
    testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperContext
    interpretation = intent.getSerializableExtra("interpretation") as Interpretation
    answerSheets = intent.getSerializableExtra("answerSheets") as ArrayList<AnswerSheet>

    setToolbarTitle("请批改主观题")

    refreshQuestionItems()
    setupQuestionList()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val checkedQuestionInputIds: ArrayList<Long>
    val uncheckedQuestionMapping: MutableMap<Long, List<Long>>
    val questionId: Long

    when (resultCode) {
      checkedRequestCode -> {
        // Drops from every sheet each input whose questionInputId was returned as checked, so
        // those inputs no longer count as pending on refresh.
        checkedQuestionInputIds = data?.getSerializableExtra("checkedQuestionInputIds") as ArrayList<Long>
        answerSheets.forEach {
          it.answerInputs = it.answerInputs.filter { it.questionInputId !in checkedQuestionInputIds } as MutableList<AnswerInput>
        }
      }
      uncheckedRequestCode -> {
        uncheckedQuestionMapping = data?.getSerializableExtra("uncheckedQuestionMapping") as MutableMap<Long, List<Long>>
        questionId = data!!.getLongExtra("questionId", 0)
        // Sheets whose id is a key of the mapping keep their inputs for this question; every other
        // sheet loses all inputs for it. A missing questionId reads as 0.
        answerSheets.filter { it.id !in uncheckedQuestionMapping }.forEach {
          it.answerInputs = it.answerInputs.filter { it.questionId != questionId } as MutableList<AnswerInput>
        }
      }
    }

    refreshQuestionItems()

    // If no question is left pending, the screen closes; otherwise a fresh adapter is bound.
    if (questionItems.size == 0) {
      finish()
    } else {
      setupQuestionList()
    }

    super.onActivityResult(requestCode, resultCode, data)
  }
}
