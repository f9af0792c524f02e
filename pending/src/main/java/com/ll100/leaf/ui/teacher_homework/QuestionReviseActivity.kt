/*
 * Lets a teacher change the score or comment of each answer input for one question of one
 * student's homework. setupView reads the question, sheet, student, optional suite and homework
 * from the intent, then bindUserInputs shows the question fragment and lists this question's
 * inputs. Editing a row calls submitUserInput, which sends the change and, on success, swaps the
 * returned input into the sheet and rebinds. On back, the sheet goes back to the caller as the
 * result.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AnswerSheetUpdater
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.ClassStudent
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@ContentLayout(R.layout.activity_question_revise)
class QuestionReviseActivity : BaseActivity() {
  lateinit var questionEntry: PaperItem
  lateinit var homework: CoursewareDetail
  lateinit var question: Question
  lateinit var answerSheet: AnswerSheet
  lateinit var workathoner: ClassStudent
  var userInputs: MutableList<AnswerInput> = ArrayList()
  private var questionSuite: ContentBlock? = null

  val recyclerView: RecyclerView by bindView(R.id.question_revise_list)

  override fun setupView(savedInstanceState: Bundle?) {
    super.setupView(savedInstanceState)

    questionEntry = intent.getSerializableExtra("questionEntry") as PaperItem
    answerSheet = intent.getSerializableExtra("answerSheet") as AnswerSheet
    workathoner = intent.getSerializableExtra("workathoner") as ClassStudent
    // The suite extra may be absent, so this stays nullable and the fragment may receive null.
    questionSuite = intent.getSerializableExtra("questionSuite") as ContentBlock?
    homework = intent.getSerializableExtra("homework") as CoursewareDetail
    question = questionEntry.question!!
    // The cast does not copy, so this list and the sheet's own list are the same object.
    userInputs = answerSheet.userInputs as MutableList<AnswerInput>

    setToolbarTitle(workathoner.student!!.name + " 的作业")
    bindUserInputs(userInputs)
  }

  private fun bindUserInputs(userInputs: List<AnswerInput>) {
    val fragment = CheckQuestionFragment.factory.create(questionEntry, answerSheet, workathoner, questionSuite)
    fragmentManager.beginTransaction().replace(R.id.question_revise_fragment_layout, fragment).commit()

    // The sheet holds every question's inputs; only those whose questionId matches this question
    // are listed.
    val questionUserInputs = userInputs.filter {it.questionId == question.id}

    val adapter = UserInputAdapter(questionUserInputs, questionEntry, this::submitUserInput)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addItemDecoration(ListDividerDecoration(this, 1))
  }

  private fun submitUserInput(updatedUserInput: AnswerInput) {
    showProgress("正在提交修改")

    val updater = AnswerSheetUpdater()
    updater.prepare()
        .answerInput(updatedUserInput)
        .answerSheet(answerSheet)
        .homework(homework)
        .score(updatedUserInput.score!!)
        .comment(updatedUserInput.comment)

    executeRequest(updater)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ userInput ->
          hideProgress()
          userInputs = answerSheet.userInputs as MutableList<AnswerInput>
          // The reply is matched to the stored input by questionInputId; if none matches, indexOf
          // gives -1 and set throws.
          val previous = userInputs.firstOrNull { it.questionInputId == userInput.questionInputId }
          userInputs.set(userInputs.indexOf(previous), userInput)
          // Rebinding rebuilds the fragment and the adapter so both show the new values.
          bindUserInputs(userInputs)
        }, { e ->
          handleError(e)
        })
  }

  override fun onBackPressed() {
    // Writes the list back before packing the sheet, so the caller receives every edit made here.
    answerSheet.userInputs = userInputs
    val intent = Intent().apply { putExtra("answerSheet", answerSheet) }
    setResult(WorkathonersQuestionStateActivity.resultCode, intent)
    super.onBackPressed()
  }
}
