package com.ll100.leaf.ui.student_workout

import android.app.Fragment
import android.app.FragmentManager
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
import com.ll100.leaf.client.AnswerSheetRequest
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.ReviewStatus
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.HomeworkRevisedView
import com.ll100.leaf.ui.common.testable.RevisionPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.utils.StatusBarUtil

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
class TestPaperActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)
    val stateView: AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)
    val revisionView: HomeworkRevisedView by bindView(R.id.homework_test_paper_revision)
    val viewPager: ViewPager by bindView(R.id.homework_test_paper_viewpaper)
    val tabLayout: TabLayout by bindView(R.id.homework_test_paper_tab)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)

    var testPaper: TestPaper? = null
    var answerSheet: AnswerSheet? = null
    var detailDialog: DetailDialog? = null

    private var workathonerId: Long = 0

    var restored = true

    companion object {
        var resultCode = 2
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == TestPaperActivity.resultCode) {
            answerSheet = data!!.extras.getSerializable("answerSheet") as AnswerSheet
            val spentTime: Long = data.extras.getLong("spentTime")
            if (homeworkPaper != null) {
                homeworkPaper!!.finishedAt = Date()
                homeworkPaper!!.spentTime = spentTime
                headerView.bindFinishedTime(homeworkPaper!!)
                homeworkPaperStore.markFinished()
            }

            refreshPage()

            // 处理显示逻辑
            if (answerSheet!!.state == AnswerState.pending) {
                stateView.visibility = View.VISIBLE
                showProgress("正在批改试卷, 请稍后")
                // 5 秒后重新获取答卷
                Handler().postDelayed({
                    this.fetchAnswerSheet()
                        .subscribe({
                            dismissProgress()
                            answerSheet = it
                            if (answerSheet!!.state == AnswerState.pending) {
                                handleError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                            } else {
                                this.startRefreshing()
                            }
                        }, {
                            handleError(it)
                        })
                }, 5000)
            } else {
                this.finishAndNotify()
            }

        }
    }

    private fun finishAndNotify() {
        AnswerSheetDialog(this).show(homework, testPaper!!, answerSheet!!) {
            finish()
            EventBus.getDefault().post(HomeworkFinishedEvent())
        }
    }

    override fun initActivity(bundle: Bundle?) {
        super.initActivity(bundle)
        setupToolbar("")
        StatusBarUtil.setup(this)
        workathonerId = intent.getLongExtra("workathonerId", 0)

        headerView.bindHomework(assignment, homework)
        headerView.startButton.isEnabled = false
        headerView.detailShowTextView.setOnClickListener {
            detailDialog = DetailDialog(this, assignment, homework, homeworkPaper, testPaper)
            detailDialog!!.show()
        }
        restoreIfSaved(bundle)
        startRefreshing()
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    private fun startRefreshing() {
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
        if (phase >= loadedPhase) {
            testPaper = bundle.getSerializable("testPaper") as TestPaper
            if (homeworkPaperStore.isFinished()) {
                answerSheet = bundle.getSerializable("answerSheet") as AnswerSheet
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("homeworkPaper", homeworkPaper)
        if (phase >= loadedPhase) {
            outState.putSerializable("testPaper", testPaper)
            if (homeworkPaperStore.isFinished()) {
                outState.putSerializable("answerSheet", answerSheet)
            }
        }
    }

    private fun loadData() {
        Observable.zip(prepareData(), prepareText(), fetchTestPaper(), { _, _, paper ->
            testPaper = paper
            ""
        }).flatMap {
            if (homeworkPaperStore.isFinished()) {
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
            showContent()
            if (homeworkPaperStore.isFinished()) {
                refreshPage()
            } else {
                setupStartButton()
            }
        }, {
            handleError(it)
        })
    }

    private fun setupStartButton() {
        headerView.bindFinishedTime(null)
        headerView.startButton.isEnabled = true
        headerView.startButton.setOnClickListener {
            startHomework()
        }

        val fragments = linkedMapOf<String, Fragment>("" to buildPagerFragment())
        val currentPage = viewPager.currentItem
        viewPager.adapter = TestPaperPagerAdapter(fragments, fragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = currentPage
        updateTabVisibility(fragments.size)
    }

    private fun refreshPage() {

        headerView.bindAnswerSheet(answerSheet!!, testPaper!!)
        headerView.bindFinishedTime(homeworkPaper)

        val fragments = linkedMapOf<String, Fragment>("" to buildPagerFragment())
        val currentPage = viewPager.currentItem
        viewPager.adapter = TestPaperPagerAdapter(fragments, fragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = currentPage
        updateTabVisibility(fragments.size)

        if (answerSheet?.state == AnswerState.processed) {
            stateView.visibility = View.GONE
        }

        val revisionItems = answerSheet!!.revisionItems
        val pendingList = revisionItems.filter {
            it.state == ReviewStatus.pending
        }
        if (pendingList.isNotEmpty()) {
            revisionView.visibility = View.VISIBLE
            revisionView.bindRevisionItems(revisionItems)
            revisionView.startReviseTextView.setOnClickListener {
                startActivity(intentFor<RevisionPageActivity>(
                    "testPaper" to testPaper,
                    "homeworkPaper" to homeworkPaper,
                    "testing" to true,
                    "revisionItems" to pendingList as Serializable
                ))
            }
        } else {
            revisionView.visibility = View.GONE
        }
    }

    private fun buildPagerFragment(): TestPaperPageFragment {
        val fragment = TestPaperPageFragment.newInstance(answerSheet, testPaper!!, homework)
        var intent = Intent(this, TestPaperPageActivity::class.java)
        if (answerSheet != null) {
            intent.putExtra("answerSheet", answerSheet)
            intent.putExtra("interpretation", answerSheet!!.interpretation)
            intent.putExtra("homeworkPaper", homeworkPaper)
        } else {
            intent.putExtra("testing", true)
        }
        intent.putExtra("homework", homework)
        intent.putExtra("testPaper", testPaper)
        fragment.setOnEntryClick { entryId: Long ->
            intent.putExtra("entryId", entryId)
            startActivity(intent)
        }
        return fragment
    }

    fun updateTabVisibility(i : Int) {
        if (i <= 1) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun fetchTestPaper(): Observable<TestPaper> {
        val request = TestPaperRequest()
        request.prepare().homework(homework).testPaperOf(homework)
        return send(request)
    }

    private fun fetchAnswerSheet(): Observable<AnswerSheet> {
        val request = AnswerSheetRequest()
        request.prepare().homeworkPaper(homeworkPaper!!)
        return send(request)
    }

    private fun startHomework() {
        showProgress("")
        checkStartable().observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action {
            dismissProgress()
        }).subscribe({
            eventTracker.track("学生开始作业练习", testPaper!!)
            startActivityForResult(intentFor<TestPaperPageActivity>(), 0)
        }, { t ->
            handleError(t)
        })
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

    inner class TestPaperPagerAdapter(fragments: Map<String, Fragment>, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val fragments = fragments
        private val titles = fragments.keys.toList()

        override fun getItem(position: Int): Fragment? {
            val title = titles[position]
            return fragments[title]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun saveState(): Parcelable? {
            return null
        }
    }
}
