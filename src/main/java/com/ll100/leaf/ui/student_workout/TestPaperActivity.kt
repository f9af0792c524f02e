package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetInterpretationRequest
import com.ll100.leaf.client.DraftAnswerSheetRequest
import com.ll100.leaf.client.FetchStudentTestPaperInfo
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.ResumeAnswerSheetRequest2
import com.ll100.leaf.client.StartHomeworkAnswerSheetRequest
import com.ll100.leaf.client.SubmittedAnswerSheetsRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerSheetWrapper
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.HomeworkRevisedView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment2
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.ui.testable.HomeworkStartSection
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import java.io.Serializable
import java.util.Date

/**
 * A student's homework test paper: header with deadline, times and result, the question list
 * (TestPaperDetailFragment) and the start / continue button. Answering happens in
 * TestPaperPageActivity, which reports a submission back through the result codes below.
 */
@ContentLayout(R.layout.activity_homework_answer_sheet)
class TestPaperActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Returned with "answerSheet" and "spentTime" when the paper was submitted, either by the
         * timed page (submittedResultCode) or from the preview page (submitResultCode); both mean
         * the same here.
         */
        val submittedResultCode = 2
        val submitResultCode = submittedResultCode

        /**
         * Returned by a child screen that changed the answer sheet; the page reloads.
         */
        val refreshResultCode = 4

        private val testingRequestCode = 10
    }

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)
    val stateView: AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)
    val revisionView: HomeworkRevisedView by bindView(R.id.homework_test_paper_revision)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)
    val startSection: HomeworkStartSection by bindView(R.id.start_layout)
    val partitionNameText: TextView by bindView(R.id.secondary_title)

    lateinit var testPaperInfo: TestPaperContext
    lateinit var testPaper: TestPaper

    /**
     * The submitted sheet once the homework is finished, otherwise the draft (null when the
     * homework was never started).
     */
    var answerSheet: AnswerSheet? = null
    var interpretation: Interpretation? = null
    var detailDialog: HomeworkDetailDialog? = null

    private fun isHomeworkFinished(): Boolean {
        return homeworkPaper?.isFinished() == true
    }

    private fun startRefreshing() {
        // Posted so the spinner shows once the layout is attached; setting isRefreshing does not
        // call the listener, so onRefresh is called by hand.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun showDetailFragment() {
        val fragment = TestPaperDetailFragment.newInstance(answerSheet, homework, workathon, homeworkPaper, testPaperInfo)
        fragment.selectListener = { entryId -> openEntry(entryId) }
        supportFragmentManager.beginTransaction()
            .replace(R.id.homework_test_paper_content, fragment)
            .commitAllowingStateLoss()
    }

    private fun showFinishedView() {
        val answerSheet = this.answerSheet!!
        startSection.visibility = View.GONE
        headerView.showTimes(homeworkPaper)
        headerView.statusTextView.text = "完成"
        headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))

        // Until the teacher publishes the scores the result stays hidden, as in the question list.
        if (homework.isAllowStudentsPublishedScore) {
            headerView.showResult(answerSheet, testPaper)
        }
        stateView.visibility = if (answerSheet.isProcessing) View.VISIBLE else View.GONE

        // Wrong answers can be revised once the results are visible.
        val unrevisedItems = answerSheet.findUnrevisedItems()
        if (homework.isAllowStudentsPublishedScore && unrevisedItems.isNotEmpty()) {
            revisionView.visibility = View.VISIBLE
            revisionView.showRevisionStatus(answerSheet.revisionItems)
            revisionView.setOnClickListener { startRevising() }
        } else {
            revisionView.visibility = View.GONE
        }
        showDetailFragment()
    }

    private fun showUnfinishedView() {
        headerView.showTimes(homeworkPaper)
        headerView.statusTextView.text = "未完成"
        stateView.visibility = View.GONE
        revisionView.visibility = View.GONE

        startSection.visibility = View.VISIBLE
        startSection.showHomeworkEstimateTime(testPaper, homework)
        if (answerSheet != null) {
            startSection.remindInfoTextView.text = "请点击继续完成作业"
            startSection.startButton.text = "继续完成"
        } else {
            startSection.remindInfoTextView.text = "请点击开始作业"
            startSection.startButton.text = "开始答题"
        }
        startSection.startButton.isEnabled = true
        startSection.startButton.setOnClickListener { startTesting() }
        showDetailFragment()
    }

    /**
     * Opens one question of the list: read-only with answers and explanations once finished,
     * otherwise as a preview of the paper.
     */
    private fun openEntry(entryId: Long) {
        val pairs = mutableListOf<Pair<String, Any?>>(
            "entryId" to entryId,
            "testPaperInfo" to testPaperInfo,
            "homework" to homework,
            "workathon" to workathon,
            "homeworkId" to homework.id,
            "ticketCode" to homework.ticketCode,
            "schoolbook" to homework.schoolbook,
            "isAllowStudentsPublishedScore" to homework.isAllowStudentsPublishedScore
        )
        if (isHomeworkFinished() && answerSheet != null) {
            pairs.add("answerSheet" to answerSheet)
            pairs.add("interpretation" to interpretation)
            pairs.add("homeworkPaper" to homeworkPaper)
            pairs.add("mode" to ViewMode.view)
        } else {
            pairs.add("mode" to ViewMode.preview)
        }
        startActivity(intentFor<TestPaperPageActivity>(*pairs.toTypedArray()))
    }

    /**
     * Continues the draft when there is one, otherwise starts a new answer sheet.
     */
    private fun startTesting() {
        showProgress("正在获取试卷...")
        val draft = answerSheet
        val sheet = if (draft != null && draft.submittedAt == null) requestResumeSheet(draft) else requestStartSheet()
        sheet.observeOn(AndroidSchedulers.mainThread())
            .doFinally { dismissCurrentDialog() }
            .subscribe({ startTestingActivity(it) }, { showError(it) })
    }

    private fun startTestingActivity(answerSheet: AnswerSheet) {
        mixpanel.trackEventWithProps("学生开始作业练习", testPaper, workathon, homework)
        val pairs = arrayOf<Pair<String, Any?>>(
            "answerSheet" to answerSheet,
            "testPaperInfo" to testPaperInfo,
            "homework" to homework,
            "workathon" to workathon,
            "homeworkId" to homework.id,
            "schoolbook" to homework.schoolbook,
            "mode" to ViewMode.testing,
            "testing" to true,
            "ticketCode" to homework.ticketCode,
            "testableType" to ExamType.swt.toString(),
            "isAllowStudentsPublishedScore" to homework.isAllowStudentsPublishedScore,
            "previewFragmentClass" to TestablePreviewFragment2::class.java
        )
        startActivityForResult(intentFor<TestPaperPageActivity>(*pairs), testingRequestCode)
    }

    private fun startRevising() {
        val answerSheet = this.answerSheet ?: return
        startActivity(intentFor<TestPaperRevisingActivity>(
            "mode" to ViewMode.testing,
            "testing" to true,
            "homework" to homework,
            "testPaperInfo" to testPaperInfo,
            "homeworkPaper" to homeworkPaper,
            "answerSheet" to answerSheet,
            "ticketCode" to homework.ticketCode,
            "schoolbook" to homework.schoolbook,
            "revisionItems" to (answerSheet.findUnrevisedItems() as Serializable)
        ))
    }

    /**
     * While subjective questions are still being graded the result is fetched once more after 5
     * seconds; if grading is still unfinished the student is asked to pull to refresh later.
     */
    private fun pollProcessingAnswerSheet() {
        stateView.visibility = View.VISIBLE
        showProgress("正在批改试卷, 请稍后")
        Handler().postDelayed({
            requestSubmittedSheet()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ submitted ->
                    dismissCurrentDialog()
                    answerSheet = submitted
                    if (submitted == null || submitted.isProcessing) {
                        showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                    } else {
                        startRefreshing()
                    }
                }, { showError(it) })
        }, 5000)
    }

    private fun onSubmitted(data: Intent) {
        val submitted = data.extras!!.getSerializable("answerSheet") as AnswerSheet
        val spentTime = data.extras!!.getLong("spentTime")
        answerSheet = submitted
        // The local statistic is marked finished at once so the list and header agree before the
        // reload returns.
        homeworkPaper?.let {
            it.finishedAt = Date()
            it.spentTime = spentTime
        }
        helper.postStudentHomework()

        if (submitted.isProcessing) {
            pollProcessingAnswerSheet()
        } else {
            startRefreshing()
            TestPaperFinishedDialog(this).showFinished(homework, testPaper, submitted, account) {
                finish()
            }
        }
    }

    fun requestTestPaperInfo(): Observable<TestPaperContext> {
        val req = FetchStudentTestPaperInfo().apply {
            resolvePath()
            setToken(homework.coursewareToken)
        }
        return request(req)
    }

    fun requestDraftSheet(): Observable<AnswerSheetWrapper> {
        val req = DraftAnswerSheetRequest().apply {
            useDraftEndpoint()
            setHomework(homework.id)
        }
        return request(req)
    }

    fun requestSubmittedSheet(): Observable<AnswerSheet?> {
        val req = SubmittedAnswerSheetsRequest().apply {
            setSubmittedPath()
            setHomeworkId(homework.id)
        }
        return request(req)
    }

    fun requestInterpretation(answerSheet: AnswerSheet): Observable<Interpretation?> {
        val req = AnswerSheetInterpretationRequest().apply {
            setInterpretationPath()
            setHomeworkId(homework.id)
            setAnswerSheetId(answerSheet.id)
        }
        return request(req)
    }

    fun requestStartSheet(): Observable<AnswerSheet> {
        val req = StartHomeworkAnswerSheetRequest().apply {
            usePath()
            setHomeworkId(homework.id)
        }
        return request(req)
    }

    fun requestResumeSheet(draft: AnswerSheet): Observable<AnswerSheet> {
        val req = ResumeAnswerSheetRequest2().apply {
            usePath()
            setHomeworkId(homework.id)
            setAnswerSheetId(draft.id)
        }
        return request(req)
    }

    override fun onRefresh() {
        // The homework statistic decides which sheet is shown: the submitted one once finished,
        // otherwise the draft.
        Observable.zip(fetchHomeworkQuestions(), requestTestPaperInfo(), BiFunction { paperLink: HomeworkPaperLink, testPaperInfo: TestPaperContext ->
            homeworkPaper = paperLink.homeworkPaper
            this.testPaperInfo = testPaperInfo
            testPaper = testPaperInfo.testPaper
            "OK"
        }).flatMap {
            if (isHomeworkFinished()) {
                requestSubmittedSheet().map { AnswerSheetWrapper(it) }
            } else {
                requestDraftSheet()
            }
        }.flatMap { wrapper ->
            answerSheet = wrapper.answerSheet
            val sheet = answerSheet
            // Explanations are part of the paid service, as in self study.
            if (sheet != null && isHomeworkFinished() && account.subscribed(homework.ticketCode)) {
                requestInterpretation(sheet).map { interpretation = it; "OK" }
            } else {
                Observable.just("OK")
            }
        }.observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
            dismissCurrentDialog()
        }.subscribe({
            if (isHomeworkFinished() && answerSheet != null) {
                showFinishedView()
            } else {
                showUnfinishedView()
            }
        }, {
            showError(it)
        })
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setToolbarTitle(homework.coursewareName)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // The list passes the statistic it already has, so the header is right before the reload.
        homeworkPaper = intent.getSerializableExtra("homeworkPaper") as? HomeworkPaperStatistic

        val subhead = homework.coursewareSubhead
        if (!subhead.isNullOrBlank()) {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = subhead
        }

        headerView.showDeadline(workathon)
        headerView.statusTextView.visibility = View.VISIBLE
        headerView.detailShowTextView.setOnClickListener {
            // The paper is known only after the first load.
            if (this::testPaper.isInitialized) {
                detailDialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, testPaper, testPaper.code)
                detailDialog?.show()
            }
        }
        startSection.startButton.isEnabled = false

        swipeRefreshLayout.setOnRefreshListener(this)
        startRefreshing()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // submitResultCode has the same value, so this also covers a submit from the preview page.
        if (resultCode == submittedResultCode && data != null) {
            onSubmitted(data)
        } else if (resultCode == refreshResultCode) {
            startRefreshing()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * TestPaperRevisingActivity posts the answer sheet after each revision round.
     */
    @Subscribe
    fun onEventMainThread(answerSheet: AnswerSheet) {
        if (answerSheet.id != this.answerSheet?.id) {
            return
        }
        this.answerSheet = answerSheet
        if (isHomeworkFinished()) {
            showFinishedView()
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
