package com.ll100.leaf.ui.common.testable

import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SubmitTeacherAnswerSheet
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_testable_preview)
open class TestablePreviewFragment4 : TestablePreviewFragment() {
    lateinit var testPaperInfo: TestPaperInfo
    lateinit var testPaper: TestPaper
    lateinit var answerSheet3: AnswerSheet

    /**
     * The submit button is disabled for the duration of the request and re-enabled on the main
     * thread through the w callback.
     */
    override fun doSubmit() {
        getSubmitButton5().isEnabled = false
        showMessage("正在提交答案")
        getTestableActivity().getAccountManager().fetchToken().flatMap { _ ->
            val answerInputs = this.getPaperPageData().getAnswerInputs().values.toList()

            val request = SubmitTeacherAnswerSheet()
            request.prepare()
            request.setTestPaperId(this.testPaper.id)
            request.setAnswerSheetId(this.answerSheet3.id)
            // The spent-time field is filled from getPaperId(), not from a measured duration.
            request.setSpentTime(this.getPaperId())
            request.setSchoolbook(this.getSchoolbook())
            request.setAnswerInputs(answerInputs)

            execute(request)
        }.observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { getSubmitButton5().isEnabled = true }
            .subscribe({
                finishWithResult(it, true)
            }, {
                showError(it)
            })
    }

    /**
     * The testPaperInfo and answerSheet extras must be present in the activity intent, or the
     * casts throw.
     */
    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()
        testPaperInfo = getTestableActivity().intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
        testPaper = testPaperInfo.testPaper
        answerSheet3 = activity!!.intent!!.getSerializableExtra("answerSheet") as AnswerSheet

        // Questions are set before the headings are built, so both come from the same partitions
        // of this test paper.
        setQuestions(testPaperInfo.testPaper.partitions)

        val session = TestableSession.createFromTestPaper(testPaperInfo, getBaseActivity())
        val sectionBuilder = TestableSectionBuilder(session)
        sectionBuilder.parseEntries()
        setHeadings(sectionBuilder.groupQuestionsByHeading())
    }
}
