/*
 * Preview fragment for a test paper with an existing answer sheet. onLoadData reads the paper
 * context and answer sheet from the activity intent and groups the questions under headings.
 * doSubmit sends the collected user inputs as a teacher answer sheet submission.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SubmitTeacherAnswerSheet
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperContext
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_testable_preview)
open class TestablePreviewFragment4 : TestablePreviewFragment() {
    lateinit var testPaperInfo: TestPaperContext
    lateinit var testPaper: TestPaper
    lateinit var answerSheet3: AnswerSheet

    /**
     * Disables the submit button until the chain terminates by success or error. The submit
     * preparer must complete first; then the request is built and sent, and the result is handled
     * on the main thread.
     */
    override fun doSubmit() {
        submitButton.isEnabled = false
        showMessage("正在提交答案")
        testableActivity.submitPreparer.prepare().flatMap { _ ->
            val answerInputs = this.paperPageData.userInputs.values.toList()

            val request = SubmitTeacherAnswerSheet()
            request.resolvePath()
            request.setTestPaper(this.testPaper.id)
            request.setAnswerSheet(this.answerSheet3.id)
            // The spent-time field is filled from paperId, the paper clock's elapsed seconds.
            request.setSpentTime(this.paperId)
            request.setSchoolbook(this.schoolbook)
            request.setAnswerInputs(answerInputs)

            request(request)
        }.observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { submitButton.isEnabled = true }
            .subscribe({
                finishWithResult(it, true)
            }, {
                showError(it)
            })
    }

    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()
        // Both extras must be present and of these types, or the casts throw.
        testPaperInfo = testableActivity.intent.getSerializableExtra("testPaperInfo") as TestPaperContext
        testPaper = testPaperInfo.testPaper
        answerSheet3 = activity!!.intent!!.getSerializableExtra("answerSheet") as AnswerSheet

        questions = testPaperInfo.testPaper.partitions

        val session = TestableSession.createFromTestPaper(testPaperInfo, testableActivity)
        val sectionBuilder = TestableSectionBuilder(session)
        sectionBuilder.parseEntries()
        headings = sectionBuilder.groupQuestionsByHeading()
    }
}
