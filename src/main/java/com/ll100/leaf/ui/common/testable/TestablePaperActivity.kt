package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.TapeStudentHomeworkAnswers
import com.ll100.leaf.client.TapeStudentTestPaperAnswers
import com.ll100.leaf.client.TapeTeacherTestPaperAnswers
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.push.MixpanelTracker
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.utils.SpentTimer
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotterknife.bindOptionalView
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.bundleOf
import java.io.Serializable

/**
 * Host of a paged test paper: builds the pages of the paper from its session, shows one fragment
 * per page in a pager (the preview/submit fragment named by "previewFragmentClass" comes last while
 * testing), uploads changed answers in the background and keeps the spent-time clock.
 *
 * Subclasses load their paper in onPaperReady(): they set paperContext and may bind it themselves
 * with bindPaperContext(); a paper that is still unbound afterwards is bound here.
 */
@ContentLayout(R.layout.activity_testable_paper)
abstract class TestablePaperActivity : AuthenticatedActivity(), SpentTimer {

    companion object TestablePaperActivityLauncher {
        /** Result of QuestionSuiteDialog when the practice dialog is closed. */
        const val returnFinishPractice = 301
        /** Result of QuestionSuitePreviewDialog when the suite preview is closed. */
        const val returnFinishSuite = 302
    }

    val viewPager: ScrollControlViewPager by bindView(R.id.testable_paper_view_pager)
    val menuButton2: TextView? by bindOptionalView(R.id.toolbar_menu2)

    lateinit var paperContext: TestableSession
    val paperPageData = TestableAnswerStore()
    val presenter = TestPlan()
    val pagePresenter: TestPlan
        get() = presenter

    var answerSheet: AnswerSheet? = null
    val answerSheetId: Long?
        get() = answerSheet?.id
    var interpretation: Interpretation? = null
    var schoolbook: Schoolbook? = null
    var ticketCode: String? = null
    var revisionItems: List<AnswerRecord3> = mutableListOf()

    /** Homework id of the paper, when it is answered as homework. */
    var paperId: Long? = null
    var partitionId: Long? = null
    var submitType: ExamType? = null

    /** Page shown once the paper is bound; "entryId" moves it to the page of that entry. */
    var index = 0
    var isFinished = false
    private var paperBound = false
    private var indicatorText = ""
    private var clockText = ""

    val schoolbookFlag: Boolean
        get() = schoolbook != null

    val pageCount: Int
        get() = viewPager.adapter?.count ?: 0

    val tracker: MixpanelTracker
        get() = mixpanel

    /** Sends changed answers of the pages left behind; a failure keeps them queued for the next try. */
    val uploadManager = PageUploader(paperPageData) { answers -> tapeAnswers(answers) }
    val answerSubmitter: PageUploader
        get() = uploadManager

    /** Waits until no upload is in flight, so a submit carries every answer. */
    val submitPreparer = SubmitPreparer()

    val spentTime = PaperClock()
    /** The clock the running timer writes to. */
    var spentTimer: PaperClock = spentTime
    override var spentTimeInterval: Disposable? = null

    abstract fun onPaperReady()

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        runOnUiThread { loadPaper() }
    }

    private fun loadPaper() {
        presenter.mode = intentExtra("mode") as ViewMode?
            ?: if (intent.getBooleanExtra("testing", false)) ViewMode.testing else ViewMode.preview
        isFinished = presenter.mode == ViewMode.view
        answerSheet = intentExtra("answerSheet") as AnswerSheet?
        interpretation = intentExtra("interpretation") as Interpretation?
        presenter.enabled = interpretation != null
        schoolbook = intentExtra("schoolbook") as Schoolbook?
        ticketCode = intent.getStringExtra("ticketCode")
        if (intent.hasExtra("testPaperPartitionId")) {
            partitionId = intent.getLongExtra("testPaperPartitionId", -1L)
        }

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Answers of the page just left are sent while the next page is read.
                if (presenter.mode == ViewMode.testing) {
                    uploadManager.queueChangedPages(this@TestablePaperActivity)
                }
                updatePageIndicator(position)
            }
        })

        if (presenter.mode == ViewMode.testing) {
            setMenuAction("上传", View.OnClickListener {
                TestableUploadFragment().show(supportFragmentManager, "upload")
            })
        }

        onPaperReady()
        if (!paperBound && ::paperContext.isInitialized) {
            bindPaperContext(paperContext)
        }
    }

    fun intentExtra(name: String): Serializable? {
        return intent.getSerializableExtra(name)
    }

    fun getIntentExtra(name: String): Serializable? {
        return intentExtra(name)
    }

    /**
     * Builds the pages of the session and shows them; calling it again (for example once a quiz
     * has been generated) replaces the pages shown before.
     */
    fun bindPaperContext(testPaperContext: TestableSession) {
        paperContext = testPaperContext
        paperBound = true
        presenter.pages = mutableListOf()
        attachPaperContext(testPaperContext)
        initPaperPages()

        val entryId = intent.getLongExtra("entryId", -1L)
        if (entryId != -1L) {
            pageIndexOf(entryId)?.let { index = it }
        }

        viewPager.adapter = PaperPagerAdapter(supportFragmentManager)
        viewPager.currentItem = index.coerceIn(0, maxOf(pageCount - 1, 0))
        updatePageIndicator(viewPager.currentItem)
    }

    /**
     * Builds every section of the paper; subclasses override it to index answers or to keep only
     * some questions.
     */
    open fun attachPaperContext(testPaperContext: TestableSession) {
        presenter.buildPages(testPaperContext)
    }

    fun initPaperPages() {
        if (presenter.pages.isEmpty()) {
            presenter.buildPages(paperContext)
        }
    }

    /**
     * Shows "page/pages" in the title; the extra toolbar button is hidden and left to subclasses.
     */
    open fun updatePageIndicator(position: Int) {
        indicatorText = if (pageCount > 0) "${position + 1}/$pageCount" else ""
        refreshTitle()
        menuButton2?.visibility = View.GONE
    }

    private fun refreshTitle() {
        toolbarTitle?.text = listOf(indicatorText, clockText).filter { it.isNotEmpty() }.joinToString("  ")
    }

    fun onPageInitialized() {
        updatePageIndicator(viewPager.currentItem)
    }

    fun enablePaging() {
        viewPager.pagingEnabled = true
    }

    fun disablePaging() {
        viewPager.pagingEnabled = false
    }

    /**
     * Index of the page holding the entry, looked up by entry id and then by question id.
     */
    private fun pageIndexOf(id: Long): Int? {
        val pages = presenter.pages
        val byEntry = pages.indexOfFirst { page -> page.entries.any { it.id == id } }
        if (byEntry >= 0) return byEntry
        val byQuestion = pages.indexOfFirst { page -> page.entries.any { it.questionId == id } }
        return if (byQuestion >= 0) byQuestion else null
    }

    /**
     * The entry being answered: the one the paper was opened at, otherwise the first entry of the
     * page shown. Outside testing there is none, so pages stay read-only.
     */
    fun getCurrentEntry(): PaperItem? {
        if (presenter.mode != ViewMode.testing) return null
        val entryId = intent.getLongExtra("entryId", -1L)
        return getEntries().firstOrNull { it.id == entryId }
            ?: presenter.pages.getOrNull(viewPager.currentItem)?.entries?.firstOrNull()
    }

    /**
     * Every entry of the pages while testing; none outside testing.
     */
    fun getEntries(): List<PaperItem> {
        if (presenter.mode != ViewMode.testing) return emptyList()
        return presenter.pages.flatMap { it.entries }
    }

    fun jumpToEntry(id: Long) {
        pageIndexOf(id)?.let { viewPager.currentItem = it }
    }

    /**
     * An entry is paused when the session plays its audio only once and the entry sits on a page
     * with audio, so such a page is not started over.
     */
    fun isPaused(entryId: Long): Boolean {
        if (!::paperContext.isInitialized || !paperContext.paused) return false
        val position = pageIndexOf(entryId) ?: return false
        val page = presenter.pages[position]
        return (page is QuestionItem && page.testPaperRef != null) || (page is SuiteItem && page.testPaperRef != null)
    }

    /**
     * Emits 0 when the action is chosen and 1 on cancel.
     */
    fun prompt(title: String, message: String, action: String, cancel: String): Observable<Int> {
        return Observable.create<Int> { emitter ->
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setNegativeButton(cancel) { _, _ ->
                emitter.onNext(1)
                emitter.onComplete()
            }
            builder.setPositiveButton(action) { _, _ ->
                emitter.onNext(0)
                emitter.onComplete()
            }
            showBuilderDialog(builder)
        }
    }

    fun showConfirmDialog(title: String, message: String, action: String, cancel: String): Observable<Int> {
        return prompt(title, message, action, cancel)
    }

    fun showAlert(message: String): Observable<Int> {
        return createAlertDialogObservable(message)
    }

    fun showErrorAlert(error: Throwable): Observable<Int> {
        return showErrorObservable(error)
    }

    fun showMessage(message: String) {
        showAlertDialog(message)
    }

    fun hideProgress() {
        dismissCurrentDialog()
    }

    fun <T> sendRequest(request: ApiRequest<T>): Observable<T> {
        return request(request)
    }

    fun handleInvalidToken(error: AnswerSheetTokenInvalidException) {
        showErrorAndFinish(error)
    }

    fun handleErrorGlobally(error: Throwable) {
        showError(error)
    }

    fun removeLocalFiles(answer: Answer) {
        answer.removeLocalFiles()
    }

    /**
     * Sends answers to the answer sheet: homework tape when a homework id is known, otherwise the
     * teacher or student test-paper tape. The returned sheet replaces the current one, its answers too.
     */
    open fun tapeAnswers(answers: List<Answer>): Observable<String> {
        val sheet = answerSheet ?: return Observable.error(LeafException("答题卡不存在, 无法上传答案"))
        val homeworkId = paperId
        val request: ApiRequest<AnswerSheet> = when {
            submitType != ExamType.stt && submitType != ExamType.ttt && homeworkId != null && homeworkId > 0 ->
                TapeStudentHomeworkAnswers().also {
                    it.resolvePath()
                    it.setHomework(homeworkId)
                    it.setAnswerSheet(sheet.id)
                    it.setToken(sheet.token)
                    it.setUserInputs(answers)
                }
            submitType == ExamType.ttt ->
                TapeTeacherTestPaperAnswers().also {
                    it.resolvePath()
                    it.setTestPaper(sheet.testPaperId)
                    it.setAnswerSheet(sheet.id)
                    it.setUserInputs(answers)
                }
            else ->
                TapeStudentTestPaperAnswers().also {
                    it.resolvePath()
                    it.setTestPaper(sheet.testPaperId)
                    it.setAnswerSheet(sheet.id)
                    it.setToken(sheet.token)
                    it.setUserInputs(answers)
                }
        }
        return request(request).map {
            answerSheet = it
            // the answers sent are dropped from the local inputs once stored, so the sheet's copy stands in for them
            paperPageData.indexAnswers(it.answerInputs)
            "OK"
        }
    }

    override fun setSpentTime(spentTime: Long?) {
        spentTimer.elapsedSeconds = spentTime ?: 0L
    }

    /**
     * Shows the time left of a timed paper, otherwise the time spent.
     */
    override fun onTimerTick() {
        val clock = spentTimer
        val seconds = if (clock.isTimed() && clock.duration() > 0) {
            maxOf(clock.duration() - clock.elapsedSeconds, 0L)
        } else {
            clock.elapsedSeconds
        }
        clockText = String.format("%02d:%02d", seconds / 60, seconds % 60)
        refreshTitle()
    }

    override fun onBackPressed() {
        if (presenter.mode != ViewMode.testing || isFinished) {
            super.onBackPressed()
            return
        }
        // Leaving a paper in progress sends what was answered so far before the screen closes.
        prompt("是否退出答题?", "已作答的题目会自动保存", "退出", "取消")
            .filter { it == 0 }
            .subscribe({
                uploadManager.queueChangedPages(this)
                finish()
            }, { showError(it) })
    }

    override fun onDestroy() {
        cancelSpentTimer()
        if (::paperContext.isInitialized) {
            paperContext.queue.release()
        }
        super.onDestroy()
    }

    /**
     * Timing rules of the paper: a timed paper (exam or classroom) counts down from the remaining
     * seconds, any other paper counts up.
     */
    class PaperClock {
        private var timed = false
        private var publishedScoreAllowed = true
        private var remainingSeconds = 0
        var elapsedSeconds: Long = 0

        fun setExamOrClassroom(examOrClassroom: Boolean) {
            timed = examOrClassroom
        }

        fun setAllowPublishedScore(allowed: Boolean) {
            publishedScoreAllowed = allowed
        }

        fun isPublishedScoreAllowed(): Boolean = publishedScoreAllowed

        fun isTimed(): Boolean = timed

        fun setRemainingSeconds(seconds: Int) {
            remainingSeconds = seconds
        }

        /**
         * Seconds to count down; 0 counts up without end.
         */
        fun duration(): Int = if (timed) remainingSeconds else 0
    }

    inner class SubmitPreparer {
        fun prepare(): Observable<String> {
            return uploadManager.resetAndAwait().take(1)
        }
    }

    /**
     * One fragment per page: suites with their media, speaking questions (recorded while testing),
     * questions with inline inputs, every other page; the preview fragment closes a paper in testing.
     */
    private inner class PaperPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val previewFragmentClass = intentExtra("previewFragmentClass") as Class<*>?
        private val hasPreview = presenter.mode == ViewMode.testing && previewFragmentClass != null

        override fun getCount(): Int {
            return presenter.pages.size + if (hasPreview) 1 else 0
        }

        override fun getItem(position: Int): Fragment {
            if (position >= presenter.pages.size) {
                val fragment = previewFragmentClass!!.newInstance() as TestablePreviewFragment
                fragment.arguments = bundleOf("position" to position, "schoolbook" to schoolbook)
                return fragment
            }

            val page = presenter.pages[position]
            val reviewing = presenter.mode == ViewMode.view
            val sheet = answerSheet
            return when {
                page is SuiteItem -> TestablePageFragment2.newInstance(position)
                page is QuestionEntry && presenter.mode == ViewMode.testing && sheet != null -> {
                    val subjectCode = intent.getStringExtra("subjectCode") ?: paperContext.language
                    TestablePageFragment.newInstance(position, reviewing, reviewing, position, subjectCode, sheet)
                }
                page is QuestionItem && page.questionList.any { it.type == QuestionType.char || it.type == QuestionType.input } ->
                    PaperInputFragment.newInstance(position, reviewing, reviewing)
                else -> PageFragment.newInstance(position, reviewing, reviewing)
            }
        }
    }
}
