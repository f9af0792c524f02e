/*
 * Runs one round of answer revision for a submitted test paper. It reads the paper, the answer
 * sheet and the skip list from the intent, shows only the next group of mistakes and submits the
 * new answers. After each submission a dialog reports the round's result and either ends the
 * activity or relaunches it with the updated sheet, so each round is a fresh activity instance.
 * The skip list travels between instances through the intent, so skipped mistakes wait until
 * nothing else is left.
 */
package com.ll100.leaf.ui.student_workout

import android.annotation.SuppressLint
import android.view.View
import com.ll100.leaf.client.ReviseAnswerSheetRequest
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ReviewStatus
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.ui.common.testable.QuestionItem
import com.ll100.leaf.ui.common.testable.ResultStatus
import com.ll100.leaf.ui.common.testable.RevisionConfirmDialog
import com.ll100.leaf.ui.common.testable.TestablePaperActivity
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.utils.FileUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import java.io.Serializable
import timber.log.Timber

class TestPaperRevisingActivity : TestablePaperActivity() {
    lateinit var testPaperInfo: TestPaperContext
    lateinit var testPaper: TestPaper

    lateinit var homeworkPaper: HomeworkPaperStatistic
    lateinit var homework: CoursewareDetail
    /**
     * Mistakes the student chose to skip; they are left out when the next round's questions are
     * picked.
     */
    var ignoreRevisionItems: MutableList<AnswerRecord3> = mutableListOf()
        private set

    override fun onPaperReady() {
        testPaperInfo = intentExtra("testPaperInfo") as TestPaperContext
        homeworkPaper = intentExtra("homeworkPaper") as HomeworkPaperStatistic
        answerSheet = intentExtra("answerSheet") as AnswerSheet?
        homework = intentExtra("homework") as CoursewareDetail
        testPaper = testPaperInfo.testPaper
        // Missing extras fall back to empty lists.
        revisionItems = (intentExtra("revisionItems") as List<AnswerRecord3>?) ?: mutableListOf()
        ignoreRevisionItems = (intentExtra("ignoreRevisionItems") as MutableList<AnswerRecord3>?) ?: mutableListOf()

        Timber.d("TestPaper: %s", testPaper.id)

        paperContext = TestableSession.createFromTestPaper(testPaperInfo, this)
        bindPaperContext(paperContext)

        resetAndStartSpentTimer()
    }

    override fun attachPaperContext(testPaperContext: TestableSession) {
        val unrevisedItems: List<AnswerRecord3> = answerSheet!!.findUnrevisedItems()
        // Skipped items are set aside; once every unrevised item has been skipped, the full
        // unrevised list is used again, so skipped items come back.
        var mistakes = unrevisedItems.minus(ignoreRevisionItems)
        if (mistakes.isEmpty()) {
            mistakes = unrevisedItems
        }
        presenter.buildPages(paperContext) {
            // mutableMapOf keeps insertion order, so the first entry taken below is the group of
            // the earliest mistake.
            val questionIdGrouped = mutableMapOf<Long?, MutableList<Long>>()
            mistakes.forEach { mistake ->
                val question = paperContext.questionRepo.index.findLast(mistake.questionId)!!
                if (!questionIdGrouped.keys.contains(question.suiteId) ) {
                    questionIdGrouped[question.suiteId] = mutableListOf()
                }

                questionIdGrouped[question.suiteId]!!.add(question.id)
            }

            // A suite yields all of its mistaken questions, while a question without a suite
            // yields only itself. Example: mistakes on question 5 (no suite), then 7 and 8 (suite
            // 3) give [5]; if 7 came first, the result is [7, 8].
            val questionIds: List<Long> = questionIdGrouped.entries.first().let { it.key to it.value }.let { (suiteId, questionIds) ->
                suiteId?.run {
                    questionIds
                } ?: listOf(questionIds.first())
            }

            it.filterByQuestionIds(questionIds)
        }

        presenter.mode = ViewMode.testing
    }

    override fun updatePageIndicator(position: Int) {
        super.updatePageIndicator(position)

        // The submit button appears only once the last page is reached.
        if (position >= pageCount - 1) {
            menuButton2!!.visibility = View.VISIBLE
            menuButton2!!.text = "提交"
            menuButton2!!.setOnClickListener { checkAndSubmit() }
        }
    }

    private fun checkAndSubmit() {
        // Refuses to submit when no answer was entered.
        if (paperPageData.userInputs.values.isEmpty()) {
            showMessage("不能交白卷")
            return
        }
        submitHomework()
    }

    @SuppressLint("CheckResult", "SetTextI18n")
    fun submitHomework() {
        showProgress("正在提交答案")

        val req = ReviseAnswerSheetRequest().also {
            it.usePath()
            it.setHomework(homework)
            it.setAnswerSheet(answerSheet!!)
            it.setAnswerInputs(paperPageData.userInputs.values.toList())
        }

        // Runs after success or error: the progress dialog closes and the file at each input's
        // localAudioUrl is deleted.
        request(req).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
            dismissCurrentDialog()

            paperPageData.userInputs.values.forEach { answer ->  FileUtils.deleteFileByPath(answer.localAudioUrl) }
        }.subscribe({ result ->
            answerSheet = result
            // Broadcasts the updated sheet on the default EventBus.
            EventBus.getDefault().post(answerSheet)

            // Collects the questions shown in this round so the results can be limited to them;
            // pages that are not question items add nothing.
            val prevQuestions = mutableListOf<Question>()

            this.presenter.pages.forEach {
                val questions = (it as? QuestionItem)?.questionList ?: mutableListOf()
                prevQuestions.addAll(questions)
            }

            val prevQuestionIds = prevQuestions.map { question -> question.id }

            // revision items that belong to the questions shown in this round
            val revisionItems = mutableListOf<AnswerRecord3>()
            answerSheet!!.revisionItems.forEach {
                if (prevQuestionIds.contains(it.questionId)) {
                    revisionItems.add(it)
                }
            }

            // Unrevised items outside this round decide whether another round follows.
            val newUnrevisedItems = answerSheet!!.findUnrevisedItems().minus(revisionItems)

            val session = RevisionConfirmDialog(this)
            session.show()

            // Any item of this round not marked revised means the round failed. Skipping adds the
            // round's items to the skip list before relaunching, while redo relaunches with the
            // skip list unchanged.
            val newMistake = revisionItems.find { it.state != ReviewStatus.revised  }
            if (newMistake != null) {
                session.setPrimaryAction("跳过") {
                    ignoreRevisionItems.addAll(revisionItems)
                    restartTesting()
                }
                session.setResult("重做", ResultStatus.failed, {
                    restartTesting()
                })
            } else {
                // All items are revised: continue while other unrevised items remain, otherwise
                // close the activity.
                if (newUnrevisedItems.isNotEmpty()) {
                    session.setResult("下一题", ResultStatus.succeed, {
                        restartTesting()
                    })
                } else {
                    session.setResult("完成", ResultStatus.complete, {
                        session.dismiss()
                        finish()
                    })
                }
            }

            session.showRevisionResults(revisionItems, this.paperContext)

        }, { showError(it) })
    }

    /**
     * Relaunches this activity with the same extras plus the updated answer sheet and skip list,
     * then finishes the current one. Here revisionItems is the inherited property, not the local
     * list from submitHomework.
     */
    fun restartTesting() {
        startActivityForResult(AnkoInternals.createIntent(this, TestPaperRevisingActivity::class.java, arrayOf(
                "mode" to ViewMode.testing,
                "testing" to true,
                "homework" to homework,
                "testPaperInfo" to testPaperInfo,
                "homeworkPaper" to homeworkPaper,
                "answerSheet" to answerSheet,
                "ticketCode" to ticketCode,
                "schoolbook" to schoolbook,
                "revisionItems" to revisionItems as Serializable,
                "ignoreRevisionItems" to ignoreRevisionItems as Serializable)), 0)
        finish()
    }
}
