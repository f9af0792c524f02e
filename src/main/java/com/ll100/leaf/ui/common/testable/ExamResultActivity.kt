/*
 * Shows the graded result of a quiz passed in through the intent, after fetching a fresh copy of
 * that quiz from the server. onSafeCreate reads the extras and starts a refresh. reloadResult
 * replaces quizInfo on success and calls showResult, which fills the counts, time and title,
 * builds the per-section question list and wires the buttons. Pull-to-refresh repeats the same
 * path, so showResult may run many times. From here the user can open one question in
 * ExamPageActivity, remove questions from the errorbag, or request the next quiz, which replaces
 * this screen.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import lib.common.layout.ContentLayout
import kotterknife.bindView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ErrorbagRecordsDeleteRequest
import com.ll100.leaf.client.QuizNextRequest
import com.ll100.leaf.client.QuizRequest
import com.ll100.leaf.common.LeafCommon
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.ProcessingState
import com.ll100.leaf.model.QuizGeneration
import com.ll100.leaf.ui.common.widget.TableViewLinearLayout
import com.ll100.leaf.utils.DateFormatUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.util.ArrayList
import java.util.HashMap

@ContentLayout(R.layout.activity_errorbag_redo_result)
class ExamResultActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var quizInfo: QuizGeneration
    lateinit var subjectCode: String
    private var elapsedTime: Long? = null

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        val bundle = intent.extras!!
        quizInfo = bundle.getSerializable("exam") as QuizGeneration
        // Bundle.getLong returns 0 when "time" is absent, so elapsedTime is never null after this
        // line; the `!!` in showResult depends on it.
        elapsedTime = bundle.getLong("time")
        subjectCode = bundle.getString("subjectCode")

        setupToolbar()
        setToolbarTitle("批改")

        startRefresh()

        swipeRefreshLayout.setOnRefreshListener(this)
    }

    private fun startRefresh() {
        // Posting waits until the layout is attached so the spinner can show. onRefresh is called
        // by hand because setting isRefreshing in code does not fire the listener.
        swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = true; onRefresh() }
    }

    override fun onRefresh() {
        reloadResult()
    }

    private fun reloadResult() {
        val request = QuizRequest()
        request.setQuizPath()
        request.setQuizId(quizInfo.id)

        // doAfterTerminate clears the spinner after both success and error, so a failed load does
        // not leave it spinning.
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ newQuizInfo -> quizInfo = newQuizInfo; showResult() }, { throwable -> showError(throwable) })
    }

    fun showResult() {
        if (quizInfo.remainRecordsCount > 0) {
            remainTextView.text = "你还有${quizInfo.remainRecordsCount}题没做, 是否继续答题?"
            // Each refresh sets a new click listener, replacing the one from the previous load.
            nextButton.setOnClickListener { this@ExamResultActivity.createNewExam() }
        } else {
            errorbagContinueLayout.visibility = View.GONE
        }

        // the flag is read here but its value is not used
        intent.getBooleanExtra("intentInBottomOutBottom", false)

        val quiz = quizInfo.quiz

        // Maps each question input id to the id of the question that owns it; if an input id
        // repeats, the last question seen wins.
        val questionParentByChild = HashMap<Long, Long>() // key: question_input_id, value:
        // question_id
        for (question in quiz.questions) {
            for (pair in question.inputs) {
                questionParentByChild[pair.id] = question.id
            }
        }

        val answerInputs = quiz.answerInputs
        // Keyed by questionInputId; if two answer inputs share an input id, only the later one is
        // kept.
        val inputAnswers = HashMap<Long, AnswerInput>()
        for (answerInput in answerInputs) {
            inputAnswers[answerInput.questionInputId] = answerInput
        }

        val session = TestableSession.createFromQuiz(quiz, this)
        val sectionBuilder = TestableSectionBuilder(session)
        sectionBuilder.parseEntries()

        // The session is built from the quiz, its entries are parsed, and the grouped result
        // becomes the adapter's section data.
        val entriesBySection = sectionBuilder.groupQuestionsByHeading()

        // Passed to the adapter as a function reference. It reads quizInfo when it is called, so a
        // later refresh's quiz is the one sent to ExamPageActivity along with the chosen entry id.
        fun openEntry(entryId: Long) {
            val intent = Intent(this@ExamResultActivity, ExamPageActivity::class.java)
            intent.putExtra("exam", quizInfo)
            intent.putExtra("interpretation", quiz.interpretation)
            intent.putExtra("entryId", entryId)
            intent.putExtra("mode", ViewMode.view)
            intent.putExtra("subjectCode", subjectCode)

            startActivity(intent)
        }

        // The adapter gets an empty answer-record list plus one Answer wrapped around each answer
        // input of the quiz.
        recycleAdapter = QuestionStatAdapter2(entriesBySection, PageDisplayStyle.FINISHED, ::openEntry, ArrayList<AnswerRecord3>(), answerInputs.map { Answer(it) })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recycleAdapter

        val questionIds = quiz.questions.map { it.id }
        val collectedQuestionIds = quiz.collectedQuestionIds()
        // Questions not in the collected set. Example: questions [1,2,3,4] with collected {2}
        // gives [1,3,4]. subtract works on sets, so a repeated id is counted once here but twice
        // in questionIds.size.
        val discardQuestionIds = questionIds.subtract(collectedQuestionIds).toList()


        removeButton.setOnClickListener {
            AlertDialog.Builder(this@ExamResultActivity).apply {
                // Not cancellable, so the dialog closes only through one of its two buttons.
                setCancelable(false)
                setMessage("确定要将错题移出错题袋吗?")
                setPositiveButton("确定", { _, _ ->
                    val request = ErrorbagRecordsDeleteRequest()
                    request.setPath()
                    // Sends the ids of questions that are not in collectedQuestionIds, the same
                    // list counted as correct in detailTextView.
                    request.setQuestionIds(discardQuestionIds)
                    request(request)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ markRemoved() }, { throwable -> showError(throwable) })
                })
                setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            }.run { showBuilderDialog(this) }
        }

        countTextView.text = "题目数: ${questionIds.size}"
        titleTextView.text = quizInfo.headingTitle
        // Relies on elapsedTime having been set in onSafeCreate.
        timeTextView.text = "用时: ${DateFormatUtils.formatMinuteSecond(elapsedTime!!)}"
        // With the example above this reads 3 correct (discarded ids) and 1 wrong (collected ids).
        detailTextView.text = Html.fromHtml("<font color=#A2A2A2>您做对了 </font> <font color=#02B2CC>${discardQuestionIds.size}</font><font color=#A2A2A2> 题, 做错了</font><font color=#02B2CC>${collectedQuestionIds.size}</font><font color=#A2A2A2> 题</font>")

        // Enum constants are singletons, so the identity check behaves like equals here.
        if (quizInfo.state === ProcessingState.processed) {
            stateView.visibility = View.GONE
        } else {
            stateView.visibility = View.VISIBLE
        }
    }

    private fun markRemoved() {
        // Posts a LeafCommon event on the default EventBus so subscribers elsewhere can react to
        // the removal.
        EventBus.getDefault().post(LeafCommon())

        // Only clicks are turned off; the button stays enabled and shows the removed label.
        removeButton.isClickable = false
        removeButton.text = "已移除"
    }

    private fun createNewExam() {
        showProgress("正在创建新试卷...")

        val request = QuizNextRequest()
        request.setPath()
        request.setQuiz(quizInfo)

        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ newQuizInfo ->
                    val params = arrayOf<Pair<String, Any?>>(
                            "exam" to newQuizInfo,
                            "mode" to ViewMode.testing,
                            "subjectCode" to subjectCode,
                            "previewFragmentClass" to SubmitQuizFragment::class.java)
                    // only non-null values are put into the extras
                    val bundle = Bundle()
                    // Only pairs with a non-null value reach bundleOf, which is called with a
                    // non-null value through `!!`.
                    for (param in params) {
                        if (param.second != null) {
                            bundle.putAll(bundleOf(param.first to param.second!!))
                        }
                    }
                    // The same key is what showResult reads from its own intent.
                    bundle.putBoolean("intentInBottomOutBottom", true)
                    startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
                    // The new screen slides in from the bottom; 0 gives the outgoing screen no
                    // exit animation.
                    overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)

                    dismissCurrentDialog()
                    // The result screen finishes, so going back from the new quiz does not return
                    // here.
                    finish()
                }, { throwable -> showError(throwable) })
    }




    /**
     * Each view is looked up on first access. None can be read before the content layout is set,
     * and showResult is the first caller for most of them.
     */
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.activity_errorbag_redo_result_swipe)

    val stateView: AnswerSheetStatusView by bindView(R.id.activity_errorbag_redo_result_state)

    val titleTextView: TextView by bindView(R.id.activity_errorbag_redo_result_title)

    val detailTextView: TextView by bindView(R.id.activity_errorbag_redo_result_detail)

    val timeTextView: TextView by bindView(R.id.activity_errorbag_redo_result_time)

    val countTextView: TextView by bindView(R.id.activity_errorbag_redo_result_question_count)

    val removeButton: Button by bindView(R.id.activity_errorbag_redo_result_button)

    val nextButton: Button by bindView(R.id.activity_errorbag_next_result_button)

    val remainTextView: TextView by bindView(R.id.activity_errorbag_remain_text_view)

    val errorbagContinueLayout: TableViewLinearLayout by bindView(R.id.errorbag_continue_answer_layout)

    val recyclerView: RecyclerView by bindView(R.id.recycler)

    /**
     * Assigned only in showResult, so reading it before the first successful load throws.
     */
    lateinit var recycleAdapter: QuestionStatAdapter2

}
