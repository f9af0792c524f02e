/*
 * Shows a preview of a test paper before it is submitted: how many questions are still unanswered,
 * and a list of headings where tapping an entry jumps back to that question in the host activity.
 * onLoadData links the fragment to the host TestablePaperActivity's answer store and session.
 * onShow and pull-to-refresh rebuild the summary and the list from the current answers. The submit
 * button checks the answers and may ask for confirmation before calling doSubmit, an empty hook
 * for subclasses, while finishWithResult sends the answer sheet back to the calling activity.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.utils.FileUtils
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import kotterknife.bindView

@ContentLayout(R.layout.fragment_testable_preview)
open class TestablePreviewFragment : BaseLeafFragment(), EnabledSource, SwipeRefreshLayout.OnRefreshListener {

    lateinit var paperContext: TestableSession
    lateinit var paperPageData: TestableAnswerStore
    lateinit var testableActivity: TestablePaperActivity
    lateinit var recycleAdapter: QuestionStatAdapter2
    var schoolbook: Schoolbook? = null
        private set
    lateinit var questions: List<TestPaperInfo>
    private val recycler: RecyclerView by bindView(R.id.recycler)
    val submitButton: Button by bindView(R.id.preview_submit_button)
    val submitTextView: TextView by bindView(R.id.preview_submit_text)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    private var answers: List<Answer> = arrayListOf()
    val recyclerView: RecyclerView by bindView(R.id.recycler)
    lateinit var headings: LinkedHashMap<TextEntry, List<QuestionItem>>

    // Heading items minus the questions that have at least one filled answer
    private fun countUnfilled(): Int {
        // A question counts as filled if any of its answers has a state other than unfilled, and
        // grouping by questionId stops several filled answers from counting one question twice.
        // For example, headings holding 3 and 2 items give 5, and filled answers for questions 7,
        // 7 and 9 form 2 groups, so 3 is returned.
        val filledAnswers = answers.filter { it.state != AnswerState.unfilled }

        val questionAnswer = filledAnswers.groupBy { it.questionId }
        return headings.values.map { it.size }.fold(0, Int::plus) - questionAnswer.size
    }

    private fun renderPreview() {
        // Answers are read again from the answer store on each render, so the count and the list
        // include edits made since the last show or refresh.
        answers = paperPageData.getAnswerStatesForQuestions(paperContext.questionRepo.items)

        val unfilledCount = countUnfilled()
        val ss = SpannableStringBuilder("您还有 ")
        val unfilledCountString = SpannableString(" $unfilledCount 题 ")
        // Only the number is drawn in the warning color at 1.5 times the text size, between the
        // plain text around it.
        unfilledCountString.setSpan(ForegroundColorSpan(ContextCompat.getColor(view!!.context, R.color.color_warning)), 0, unfilledCountString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        unfilledCountString.setSpan(RelativeSizeSpan(1.5f), 0, unfilledCountString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val unfilledStrig = SpannableString(" 未完成")

        ss.append(unfilledCountString)
        ss.append(unfilledStrig)

        submitTextView.text = ss

        val pageStyle = PageDisplayStyle.PREVIEW

        // A new adapter is built on every render instead of updating the old one, and its click
        // callback passes a question id to jumpToQuestion.
        recycleAdapter = QuestionStatAdapter2(headings, pageStyle, { jumpToQuestion(it) }, arrayListOf(), answers)

        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = recycleAdapter

        // Stops the pull-to-refresh spinner once rendering, which runs synchronously, has
        // finished.
        swipeRefreshLayout.isRefreshing = false
    }

    val paperId: Long
        get() = testableActivity.spentTime.elapsedSeconds

    override fun onRefresh() {
        renderPreview()
    }

    open fun doSubmit() {

    }

    open fun setPosition(position: Int) {}

    override fun onShow() {
        super.onShow()
        renderPreview()
    }

    override fun onLoadData() {
        super.onLoadData()

        // The fragment must be hosted by a TestablePaperActivity, because any other host makes
        // this cast throw.
        testableActivity = activity as TestablePaperActivity

        // A missing position argument defaults to 0, and a missing or non-Schoolbook schoolbook
        // argument leaves schoolbook null, but the arguments bundle itself must be set.
        setPosition(arguments!!.getInt("position", 0))
        schoolbook = arguments!!.getSerializable("schoolbook") as? Schoolbook

        paperPageData = testableActivity.paperPageData
        paperContext = testableActivity.paperContext

        submitButton.setOnClickListener { confirmSubmit() }
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    private fun confirmSubmit() {
        // When the unfilled count reaches the number of questions in the session, nothing has been
        // answered, so submission is refused.
        if (paperContext.questionRepo.items.size <= countUnfilled()) {
            showToast("不能交白卷")
            return
        }

        val unfilledCount = countUnfilled()
        // If any question is unanswered, the user must confirm in a dialog that back or an outside
        // touch cannot dismiss, while a fully answered paper is submitted straight away.
        if (unfilledCount > 0) {
            val builder = AlertDialog.Builder(this.activity)
            builder.setCancelable(false)
            builder.setTitle("是否提交")
            builder.setMessage("您还有 $unfilledCount 题没有完成")
            builder.setPositiveButton("确定") { _, _ -> doSubmit() }
            builder.setNegativeButton("取消", NoopDialogClickListener)
            userBaseActivity.showBuilderDialog(builder)
        } else {
            doSubmit()
        }
    }

    fun <T> request(request: ApiRequest<T>): Observable<T> {
        return userBaseActivity.request(request)
    }

    fun showMessage(message: String) {
        userBaseActivity.showProgress(message)
    }

    fun showToast(message: String) {
        userBaseActivity.showToast(message)
    }

    fun showError(error: Throwable) {
        userBaseActivity.showError(error)
    }

    open fun finishWithResult(answerSheet: AnswerSheet, destroyAttachment: Boolean) {
        val answers = paperPageData.userInputs.map { (_, answer) -> answer }
        userBaseActivity.dismissCurrentDialog()
        // When asked, each answer's local files and each attachment's file on disk are deleted
        // before the result is returned.
        if (destroyAttachment == true) {
            answers.forEach {
                it.removeLocalFiles()
                it.attachments.forEach { attachment ->
                    FileUtils.deleteFileByPath(attachment.fileUrl)
                }
            }
        }
        val intent = Intent()
        intent.putExtra("answerSheet", answerSheet)
        intent.putExtra("spentTime", answerSheet.spentTime)
        // The caller receives the sheet and its spent time under
        // TestPaperActivity.submitResultCode.
        activity!!.setResult(TestPaperActivity.submitResultCode, intent)
        activity!!.finish()
    }

    fun jumpToQuestion(questionId: Long) {
        this.testableActivity.jumpToEntry(questionId)
    }

    /**
     * Serves as the cancel button's listener, so pressing cancel only closes the dialog.
     */
    private object NoopDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // no-op
        }
    }
}
