/*
 * Previews a test paper and submits the student's answers. onLoadData reads the paper context and
 * answer sheet from the activity intent and builds headings from the parsed session. onLoadData
 * must run before doSubmit, because doSubmit reads the lateinit testPaper and answerSheet.
 * Submission waits for the activity's submitPreparer, then sends every collected user input in one
 * request. It handles the result on the main thread, either finishing with the returned sheet or
 * showing an error.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.bang_math.R
import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.client.SubmitAnswerSheetRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperContext
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_testable_preview)
open class TestablePreviewFragment3 : TestablePreviewFragment() {

    lateinit var testPaper: TestPaper
    lateinit var testPaperInfo: TestPaperContext
    lateinit var answerSheet: AnswerSheet

    override fun finishWithResult(answerSheet: AnswerSheet, issue: Boolean) {
        // Logs an analytics event before finishing; schoolbook!! throws if no schoolbook is set.
        testableActivity.mixpanel.trackEventWithProps("学生完成自学练习", schoolbook!!, testPaper, answerSheet)
        super.finishWithResult(answerSheet, true)
    }

    override fun doSubmit() {
        // Disabling the button blocks duplicate submits. doAfterTerminate re-enables it after
        // success or error.
        submitButton.isEnabled = false
        showMessage("正在提交答案")
        testableActivity.submitPreparer.prepare().flatMap { _ ->
            val data = paperPageData.userInputs.values.toList()
            request(SubmitAnswerSheetRequest().apply { usePath()
                setTestPaperId(this@TestablePreviewFragment3.testPaper.id)
                setAnswerSheetId(this@TestablePreviewFragment3.answerSheet.id)
                setSpentTime(paperId)
                this.setToken(this@TestablePreviewFragment3.answerSheet.token)
                this.setSchoolbook(this@TestablePreviewFragment3.schoolbook)
                setAnswerInputs(data) })
        }.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate { submitButton.isEnabled = true }.subscribe({ answerSheet ->
                finishWithResult(answerSheet, true)
            }, { error ->
                when (error) {
                    is AnswerSheetTokenInvalidException -> {
                        // A token error is passed to testableActivity.handleInvalidToken instead of the
                        // generic error display.
                        testableActivity.handleInvalidToken(error)
                    }
                    else -> showError(error)
                }
            })
    }

    override fun onLoadData() {
        super.onLoadData()
        // A missing extra makes the non-null cast throw, so the launching intent must carry both
        // objects.
        testPaperInfo = testableActivity.intent!!.getSerializableExtra("testPaperInfo") as TestPaperContext
        testPaper = testPaperInfo.testPaper

        answerSheet = activity!!.intent!!.getSerializableExtra("answerSheet") as AnswerSheet
        questions = testPaper.partitions

        val session = TestableSession.createFromTestPaper(testPaperInfo, testableActivity)
        // parseEntries must run before groupQuestionsByHeading, because grouping works on the
        // entries that parsing produces.
        val builder = TestableSectionBuilder(session)
        builder.parseEntries()
        headings = builder.groupQuestionsByHeading()
    }
}
