/*
 * Shows one homework test paper and, once it is finished, its result. loadData fetches the
 * homework questions and the test paper info in parallel. When helper.isFinished, it also fetches
 * the submitted answer sheet and renders the result with refreshPage; otherwise it enables the
 * start button through setupStartButton. Starting the homework goes through checkStartable into
 * TestPaperPageActivity for a result, which onActivityResult applies and, while grading is still
 * running, polls once more. testPaper, answerSheet, homeworkPaper and phase are shared by these
 * paths and are saved and restored under the same phase rules.
 */
package com.ll100.leaf.ui.student_workout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import android.view.View

import com.ll100.bang_math.R
import com.ll100.leaf.client.LeafException
import androidx.core.content.ContextCompat
import com.ll100.leaf.client.FetchStudentTestPaperInfo
import com.ll100.leaf.client.ResumeAnswerSheetRequest2
import com.ll100.leaf.client.StartHomeworkAnswerSheetRequest
import com.ll100.leaf.client.SubmittedAnswerSheetsRequest
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment2
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.ui.testable.HomeworkStartSection
import io.reactivex.functions.BiFunction
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.ReviewStatus
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.HomeworkRevisedView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

import java.io.Serializable
import java.util.Date

@ContentLayout(R.layout.activity_homework_answer_sheet)
class TestPaperActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)
    val stateView: AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)
    val revisionView: HomeworkRevisedView by bindView(R.id.homework_test_paper_revision)
    val viewPager: ViewPager by bindView(R.id.homework_test_paper_viewpaper)
    val tabLayout: TabLayout by bindView(R.id.homework_test_paper_tab)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)
    val startSection: HomeworkStartSection by bindView(R.id.start_layout)

    /**
     * Stays null until fetchTestPaper emits or a saved state is restored; refreshPage and
     * startHomework dereference it with !!.
     */
    var testPaper: TestPaper? = null
    /**
     * Set by a finished load, by a submission result or by a posted AnswerSheet event. refreshPage
     * needs it to be non-null.
     */
    var answerSheet: AnswerSheet? = null
    var detailDialog: HomeworkDetailDialog? = null
    /**
     * Assigned only inside fetchTestPaper's map. buildPagerFragment reads it, so no pages can be
     * built before that request has emitted.
     */
    lateinit var testPaperInfo: TestPaperContext
    /**
     * Moves to loadedPhase only when a load finds the homework finished. It decides what
     * onSaveInstanceState writes and what restoreState reads.
     */
    private var phase = defaultPhase

    private var workathonerId: Long = 0

    /**
     * Set to true when the activity is recreated from a saved bundle and false on a fresh start.
     */
    var restored = true

    companion object {
        val submittedResultCode = 2
        /**
         * Has the same value as submittedResultCode (2), so a result sent under either name
         * matches the check in onActivityResult.
         */
        val submitResultCode = submittedResultCode
        val refreshResultCode = 4
        private val defaultPhase = 0
        private val loadedPhase = 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 2 is handled and the request code is ignored. Any other result, such as
        // leaving the paper without submitting, changes nothing here.
        if (resultCode == TestPaperActivity.submittedResultCode) {
            // A result with code 2 must carry both "answerSheet" and "spentTime" extras. A null
            // data or a missing sheet throws here.
            answerSheet = data!!.extras.getSerializable("answerSheet") as AnswerSheet
            val spentTime: Long = data.extras.getLong("spentTime")
            if (homeworkPaper != null) {
                homeworkPaper!!.finishedAt = Date()
                homeworkPaper!!.spentTime = spentTime
                headerView.showTimes(homeworkPaper!!)
                helper.postStudentHomework()
            }

            // Renders the submitted sheet at once, before deciding whether grading still has to be
            // waited for.
            refreshPage()

            // 处理显示逻辑
            if (answerSheet!!.isProcessing) {
                stateView.visibility = View.VISIBLE
                showProgress("正在批改试卷, 请稍后")
                // 5 秒后重新获取答卷
                Handler().postDelayed({
                    this.fetchAnswerSheet()
                        .subscribe({
                            dismissCurrentDialog()
                            answerSheet = it
                            if (answerSheet!!.isProcessing) {
                                showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                            } else {
                                this.startRefreshing()
                            }
                        }, {
                            showError(it)
                        })
                }, 5000)
            } else {
                // On closing the dialog the activity finishes first, and then the homework lists
                // are told they are stale.
                this.finishAndNotify()
            }

        }
    }

    private fun finishAndNotify() {
        TestPaperFinishedDialog(this).showFinished(homework, testPaper!!, answerSheet!!, account) {
            finish()
            EventBus.getDefault().post(HomeworkRefreshEvent())
        }
    }

    override fun onSafeCreate(bundle: Bundle?) {
        super.onSafeCreate(bundle)
        // Paired with the unregister call in onDestroy. While registered, posted AnswerSheet
        // objects reach onEventMainThread.
        EventBus.getDefault().register(this)
        setToolbarTitle(homework.coursewareName)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        workathonerId = intent.getLongExtra("workathonerId", 0)

        headerView.showDeadline(workathon)
        // Stays disabled until loadData finds the homework unfinished and calls setupStartButton.
        startSection.startButton.isEnabled = false
        headerView.detailShowTextView.setOnClickListener {
            // The dialog is built at click time, so it sees the latest testPaper; before the paper
            // loads, the code passed is "".
            detailDialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, testPaper, testPaper?.code ?: "")
            detailDialog!!.show()
        }
        // Restoring runs before the first load, so saved values are in place until loadData
        // overwrites them.
        restoreIfSaved(bundle)
        startRefreshing()
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    private fun startRefreshing() {
        // Posting the call shows the spinner once the layout is attached; onRefresh is then called
        // directly, because setting isRefreshing does not trigger the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        loadData()
    }

    private fun restoreIfSaved(bundle: Bundle?) {
        if (bundle != null) {
            restoreState(bundle)
            restored = true
        } else {
            restored = false
        }
    }

    private fun restoreState(bundle: Bundle) {
        phase = bundle.getInt("phase", defaultPhase)
        homeworkPaper = bundle.getSerializable("homeworkPaper") as? HomeworkPaperStatistic
        // The save and restore conditions must match: a testPaper or answerSheet key that was not
        // written reads back as null, and the non-null casts would then throw.
        if (phase >= loadedPhase) {
            testPaper = bundle.getSerializable("testPaper") as TestPaper
            if (helper.isFinished) {
                answerSheet = bundle.getSerializable("answerSheet") as AnswerSheet
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("homeworkPaper", homeworkPaper)
        if (phase >= loadedPhase) {
            outState.putSerializable("testPaper", testPaper)
            if (helper.isFinished) {
                outState.putSerializable("answerSheet", answerSheet)
            }
        }
    }

    private fun loadData() {
        // zip waits for both requests and fails the whole chain if either one fails. The
        // BiFunction only stores the results, and its "" is a placeholder value.
        Observable.zip(fetchHomeworkQuestions(), fetchTestPaper(), BiFunction { link: HomeworkPaperLink, paper: TestPaper ->
            homeworkPaper = link.homeworkPaper
            testPaper = paper
            ""
        }).flatMap {
            // Only finished homework fetches its answer sheet and advances phase. For unfinished
            // homework, phase stays at defaultPhase, so testPaper is not saved.
            if (helper.isFinished) {
                phase = loadedPhase
                fetchAnswerSheet().map {
                    answerSheet = it
                }
            } else {
                Observable.just("")
            }
        }.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action {
            swipeRefreshLayout.isRefreshing = false
        }).subscribe({
            dismissCurrentDialog()
            // The same helper.isFinished check as above picks which view to build.
            if (helper.isFinished) {
                refreshPage()
            } else {
                setupStartButton()
            }
        }, {
            showError(it)
        })
    }

    private fun setupStartButton() {
        headerView.showTimes(null)
        startSection.startButton.isEnabled = true
        startSection.startButton.setOnClickListener {
            startHomework()
        }

        // There is a single page under an empty title, so updateTabVisibility(1) hides the tab
        // strip. The current page index is kept across the adapter swap.
        val fragments = linkedMapOf<String, Fragment>("" to buildPagerFragment())
        val currentPage = viewPager.currentItem
        viewPager.adapter = TestPaperPagerAdapter(fragments, supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = currentPage
        updateTabVisibility(fragments.size)
    }

    private fun refreshPage() {

        headerView.showResult(answerSheet!!, testPaper!!)
        headerView.showTimes(homeworkPaper)

        // The adapter is rebuilt with a fresh fragment so the page reflects the new answerSheet.
        val fragments = linkedMapOf<String, Fragment>("" to buildPagerFragment())
        val currentPage = viewPager.currentItem
        viewPager.adapter = TestPaperPagerAdapter(fragments, supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = currentPage
        updateTabVisibility(fragments.size)

        // The state view is hidden only once grading is done; while the sheet is processing, it
        // stays as onActivityResult left it.
        if (answerSheet?.isProcessed == true) {
            stateView.visibility = View.GONE
        }

        val revisionItems = answerSheet!!.revisionItems
        // The status view receives all revision items, but only the pending ones are handed to the
        // revising screen.
        val pendingList = revisionItems.filter {
            it.state == ReviewStatus.pending
        }
        if (pendingList.isNotEmpty()) {
            revisionView.visibility = View.VISIBLE
            revisionView.showRevisionStatus(revisionItems)
            revisionView.setOnClickListener {
                startActivity(intentFor<TestPaperRevisingActivity>(
                    "testPaperInfo" to testPaperInfo, "homework" to homework, "answerSheet" to answerSheet,
                    "homeworkPaper" to homeworkPaper,
                    "testing" to true,
                    "revisionItems" to pendingList as Serializable
                ))
            }
        } else {
            revisionView.visibility = View.GONE
        }
    }

    private fun buildPagerFragment(): TestPaperDetailFragment {
        val fragment = TestPaperDetailFragment.newInstance(answerSheet, homework, workathon, homeworkPaper, testPaperInfo)
        // One intent is built and reused for every tap; each selection overwrites "entryId" before
        // starting the activity.
        var intent = Intent(this, TestPaperPageActivity::class.java)
        // With an answer sheet the page opens for review with its interpretation; without one it
        // opens in testing mode.
        if (answerSheet != null) {
            intent.putExtra("answerSheet", answerSheet)
            intent.putExtra("interpretation", testPaperInfo.interpretation)
            intent.putExtra("homeworkPaper", homeworkPaper)
        } else {
            intent.putExtra("testing", true)
        }
        intent.putExtra("homework", homework)
        intent.putExtra("testPaperInfo", testPaperInfo)
        fragment.selectListener = { entryId: Long ->
            intent.putExtra("entryId", entryId)
            startActivity(intent)
        }
        return fragment
    }

    fun updateTabVisibility(i : Int) {
        // Example: one fragment gives 1 <= 1, so the tabs are GONE; two or more fragments make
        // them VISIBLE.
        if (i <= 1) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun fetchTestPaper(): Observable<TestPaper> {
        val request = FetchStudentTestPaperInfo().apply { resolvePath(); setToken(homework.coursewareToken) }
        // Also stores the full context in testPaperInfo as a side effect, for later page and
        // intent building.
        return request(request).map { testPaperInfo = it; it.testPaper }
    }

    private fun fetchAnswerSheet(): Observable<AnswerSheet> {
        val request = SubmittedAnswerSheetsRequest().apply { setSubmittedPath(); setHomeworkId(homework.id) }
        // A null response throws here, which turns into an error in the stream.
        return request(request).map { it!! }
    }

    private fun startHomework() {
        showProgress("")
        // The progress dialog closes on success or error. Request code 0 returns through
        // onActivityResult.
        checkStartable().observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action {
            dismissCurrentDialog()
        }).subscribe({
            mixpanel.trackEventWithProps("学生开始作业练习", testPaper!!, workathon, homework)
            startActivityForResult(intentFor<TestPaperPageActivity>("answerSheet" to it, "testPaperInfo" to testPaperInfo, "homework" to homework,
                "workathon" to workathon, "homeworkId" to homework.id, "schoolbook" to homework.schoolbook, "mode" to ViewMode.testing,
                "testing" to true, "ticketCode" to homework.ticketCode, "testableType" to ExamType.swt.toString(),
                "isAllowStudentsPublishedScore" to homework.isAllowStudentsPublishedScore,
                "previewFragmentClass" to TestablePreviewFragment2::class.java), 0)
        }, { t ->
            showError(t)
        })
    }

    /** Continues the draft when there is one, otherwise starts a new answer sheet. */
    private fun checkStartable(): Observable<AnswerSheet> {
        // Copied to a local value so the null check and the submittedAt test apply to one stable
        // value.
        val draft = answerSheet
        // A sheet with no submittedAt is an unfinished draft and is resumed; otherwise a new
        // answer sheet is started.
        if (draft != null && draft.submittedAt == null) {
            return request(ResumeAnswerSheetRequest2().apply { usePath(); setHomeworkId(homework.id); setAnswerSheetId(draft.id) })
        }
        return request(StartHomeworkAnswerSheetRequest().apply { usePath(); setHomeworkId(homework.id) })
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(answerSheet: AnswerSheet) {
        this.answerSheet = answerSheet
        refreshPage()
    }

    /**
     * Page order follows the map's iteration order; the keys serve as both lookup keys and tab
     * titles.
     */
    inner class TestPaperPagerAdapter(fragments: Map<String, Fragment>, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val fragments = fragments
        private val titles = fragments.keys.toList()

        override fun getItem(position: Int): Fragment {
            val title = titles[position]
            return fragments[title]!!
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        /**
         * Returning null means fragment states are never saved, so every rebuilt adapter starts
         * from freshly created fragments.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }
}
