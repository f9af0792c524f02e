/*
 * Shows the answer inputs of one question on a student's answer sheet, lets a teacher change their
 * scores and comments, and sends each change to the server. onSafeCreate reads every model object
 * from the launching intent, finds the question and calls showAnswerInputs, which puts a check
 * fragment on screen and fills the list with that question's inputs. A row edit hands an
 * AnswerInput to saveAnswerInput, which sends an update request, swaps the returned input into
 * answerInputs and redraws. answerInputs is the shared state: onBackPressed writes it back into
 * the answer sheet and returns the sheet as the result.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AnswerInputUpdateRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.ClassStudent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus

@ContentLayout(R.layout.activity_question_revise)
class QuestionReviseActivity : AuthenticatedActivity() {

    val recyclerView: RecyclerView by bindView(R.id.question_revise_list)
    lateinit var questionEntry: PaperItem
    lateinit var homework: CoursewareDetail
    lateinit var question: Question
    lateinit var answerSheet: AnswerSheet
    lateinit var workathoner: ClassStudent

    lateinit var testPaperInfo: TestPaperContext
    lateinit var questionRepo: ItemIdQuery

    var answerInputs: MutableList<AnswerInput> = mutableListOf()

    private var questionSuite: ContentBlock? = null
    lateinit var interpretation: Interpretation

    private fun showAnswerInputs(answerInputs: List<AnswerInput>) {
        // A new fragment is built on each call, and replace swaps out the one from the previous
        // call.
        val fragment = HomeworkCheckFragment.newInstance(questionEntry, answerSheet, workathoner.student.name, questionSuite, testPaperInfo, interpretation)

        supportFragmentManager.beginTransaction()
            .replace(R.id.question_revise_fragment_layout, fragment)
            .commit()

        // Only this question's inputs become rows, in order of questionInputId; for example,
        // inputs with ids 3, 1 and 2 show as rows 1, 2 and 3. Inputs of other questions stay in
        // answerInputs but are not listed.
        val sortedAnswerInputs = answerInputs.filter { it.questionId == question.id }.sortedWith(compareBy { it.questionInputId })
        // The adapter calls this lambda with the edited AnswerInput, so each row edit leads to one
        // save request.
        val adapter = QuestionReviseAdapter(sortedAnswerInputs, questionEntry, testPaperInfo) { answerInput ->
            saveAnswerInput(answerInput)
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // This method runs again after every save; add the divider only once
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(SkipLastItemDecoration(this, 1))
        }
    }

    /**
     * Sends the edited score and comment of one answer input for this answer sheet and homework.
     * On success it redraws the list.
     */
    private fun saveAnswerInput(answerInput: AnswerInput) {
        showProgress("正在提交修改")

        val request = AnswerInputUpdateRequest()
        request.setPath()
        request.setAnswerInputId(answerInput.id)
        request.setAnswerSheetId(answerSheet.id)
        request.setHomeworkId(homework.id)
        // The edit dialog must have set a score before it calls back here.
        request.setScore(answerInput.score!!)
        request.setComment(answerInput.comment)

        // The result is handled on the main thread because the callback dismisses the dialog and
        // rebuilds views.
        this.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { userInput ->
            dismissCurrentDialog()
            // The list is taken again from the answer sheet before the returned input replaces its
            // entry.
            answerInputs = answerSheet.answerInputs

            // The server's input is matched to the old one by questionInputId, not by id.
            val toBeUpdatedAnswerInput = answerInputs.firstOrNull { answerInput -> answerInput.questionInputId == userInput.questionInputId }
            val index = answerInputs.indexOf(toBeUpdatedAnswerInput)
            answerInputs[index] = userInput

            showAnswerInputs(answerInputs)

            // Posts a Placeholder event on the default EventBus after each successful save.
            EventBus.getDefault().post(Placeholder())

        }, Consumer {
            // On failure the error is shown and answerInputs is left unchanged.
            showError(it)
        })

    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        questionEntry = intent.getSerializableExtra("questionEntry") as PaperItem
        answerSheet = intent.getSerializableExtra("answerSheet") as AnswerSheet
        workathoner = intent.getSerializableExtra("workathoner") as ClassStudent
        // questionSuite is optional: the safe cast gives null when the extra is missing, and the
        // fragment receives that null.
        questionSuite = intent.getSerializableExtra("questionSuite") as? ContentBlock
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperContext
        interpretation = intent.getSerializableExtra("interpretation") as Interpretation

        questionRepo = testPaperInfo.buildQuestionRepo()
        // The question is looked up by the entry's questionId in the repo built from the test
        // paper context.
        question = questionRepo.index.findLast(questionEntry.questionId!!)!!
        answerInputs = answerSheet.answerInputs

        setToolbarTitle(workathoner.student.name + " 的作业")

        showAnswerInputs(answerInputs)
    }

    override fun onBackPressed() {
        // Writes the edited list back into the sheet so the caller gets the updated scores.
        answerSheet.answerInputs = answerInputs
        val intent = Intent()
        intent.putExtra("answerSheet", answerSheet)
        // The result code is WorkathonersQuestionStateActivity.requestCode, not RESULT_OK.
        setResult(WorkathonersQuestionStateActivity.requestCode, intent)

        super.onBackPressed()
    }

}
