/*
 * Loads a quiz from the host activity's intent into grouped question headings, then submits the
 * student's answers and opens the result screen. onLoadData must run before doSubmit or
 * showResult, because it sets the lateinit quizInfo and subjectCode that both of them read.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SubmitStudentQuiz
import com.ll100.leaf.model.QuizGeneration

class SubmitQuizFragment : TestablePreviewFragment() {

    lateinit var quizInfo: QuizGeneration
    lateinit var subjectCode: String

    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()

        // Both extras are required: a missing "exam" fails the cast, and a missing "subjectCode"
        // throws at the !! assertion.
        quizInfo = activity!!.intent.getSerializableExtra("exam") as QuizGeneration
        subjectCode = (activity!!.intent.getStringExtra("subjectCode"))!!
        val session = TestableSession.createFromQuiz(quizInfo.quiz, testableActivity)
        val builder = TestableSectionBuilder(session)
        builder.parseEntries()
        headings = builder.groupQuestionsByHeading()
    }

    override fun doSubmit() {
        // The button stays disabled until the request ends, whether it succeeds or fails, so a
        // second submit cannot start while one is running.
        submitButton.isEnabled = false
        showMessage("正在提交答案")

        val answers = paperPageData.userInputs.values.toList()
        val request = SubmitStudentQuiz().also {
            it.resolvePath()
            it.setQuiz(quizInfo)
            it.setAnswerInputs(answers)
        }
        request(request).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doAfterTerminate {
            submitButton.isEnabled = true
        }.subscribe({ showResult(it) }, { showError(it) })
    }

    fun showResult(quizInfo: QuizGeneration) {
        testableActivity.hideProgress()
        testableActivity.tracker.trackEventWithProps("学生完成错题练习", quizInfo)
        startActivity(org.jetbrains.anko.internals.AnkoInternals.createIntent(testableActivity, ExamResultActivity::class.java, arrayOf(
                "exam" to quizInfo, "time" to paperId,
                "subjectCode" to subjectCode
        )))
        // Finishing the host after starting the result screen means back navigation from the
        // result does not return to this quiz.
        testableActivity.finish()
    }

    override fun setPosition(i: Int) {

    }
}
