/*
 * Specializes the testable preview fragment for a homework assignment. onLoadData reads the
 * homework, test paper context and assignment from the host activity's intent, keeps only the
 * entries of the homework's partition and builds the heading groups. doSubmit prepares the
 * submission and sends the answer sheet with the collected inputs. It then finishes through
 * finishWithResult, which records a tracking event before the base handling. The lateinit fields
 * are set only in onLoadData, so the other methods need it to have run first.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetSubmitRequest
import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.Assignment
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import timber.log.Timber
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_testable_preview)
open class TestablePreviewFragment2: TestablePreviewFragment() {

    lateinit var homework: CoursewareDetail
    lateinit var testPaperInfo: TestPaperContext
    lateinit var testPaper: TestPaper
    lateinit var workathon: Assignment

    /**
     * Runs the base loading first, then reads three intent extras; a missing or wrongly typed
     * extra makes its cast throw.
     */
    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()
        homework = this@TestablePreviewFragment2.activity!!.intent.getSerializableExtra("homework") as CoursewareDetail
        testPaperInfo = testableActivity.intent.getSerializableExtra("testPaperInfo") as TestPaperContext
        testPaper = testPaperInfo.testPaper
        workathon = this@TestablePreviewFragment2.activity!!.intent!!.getSerializableExtra("workathon") as Assignment

        // Keep only the entries of the partition assigned by the homework
        val testPaperPartitionId = homework.testPaperPartitionId
        if (testPaperPartitionId != null) {
            val testPaperEntries = testPaperInfo.testPaperEntries.filter { it.partitionId == testPaperPartitionId }
            // The list is cleared and refilled in place so the session built from testPaperInfo
            // below sees only the kept entries; with partition id 3, entries from partitions 1 and
            // 3 leave only those of 3.
            testPaperInfo.testPaperEntries.clear()
            testPaperInfo.testPaperEntries.addAll(testPaperEntries)
        }

        // Built after the filtering, so the headings cover only the kept entries.
        val testPaperMetadata = TestableSession.createFromTestPaper(testPaperInfo, userBaseActivity)
        val questionsSet = TestableSectionBuilder(testPaperMetadata)
        questionsSet.parseEntries()

        headings = questionsSet.groupQuestionsByHeading()
        questions = testPaper.partitions

        Timber.d("Homework: %s", homework.id)
    }

    override fun doSubmit() {
        // Stays disabled until doFinally turns it back on, so a second tap cannot start another
        // submit while one is running.
        submitButton.isEnabled = false
        showMessage("正在提交答案")

        // Throws if the activity holds no answer sheet yet.
        val answerSheet = testableActivity.answerSheet!!

        testableActivity.submitPreparer
            .prepare()
            .flatMap(Function<String, ObservableSource<out AnswerSheet>> {
                // Read inside flatMap, so the inputs are taken after prepare emits, not when
                // doSubmit is called.
                val answerInputs = ArrayList(paperPageData.userInputs.values)
                val request = AnswerSheetSubmitRequest()
                request.setSubmitPath()
                request.setHomeworkId(homework.id)
                request.setAnswerSheetId(answerSheet.id)
                request.setToken(answerSheet.token)
                request.setSpentTime(paperId)
                request.addAnswerInputs(answerInputs)
                testableActivity.sendRequest(request)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { submitButton.isEnabled = true })
            .subscribe(Consumer { result -> finishWithResult(result, true) },
                Consumer { e ->
                    if (e is AnswerSheetTokenInvalidException) {
                        testableActivity.handleInvalidToken(e)
                    } else {
                        showError(e)
                    }
                })
    }

    override fun finishWithResult(answerSheet: AnswerSheet, isSubmitted: Boolean) {
        // The tracking event is recorded before the base handling runs.
        testableActivity.tracker.trackEventWithProps("学生完成作业练习", testPaper, answerSheet, workathon, homework)
        super.finishWithResult(answerSheet, isSubmitted)
    }
}
