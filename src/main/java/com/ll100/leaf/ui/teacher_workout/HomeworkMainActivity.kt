/*
 * Shows one homework from an assignment passed in the launching intent, lets the teacher review
 * and mark it, and offers reminding, re-assigning and sharing. `onSafeCreate` reads the intent
 * extras, sets up the header, the popup menu and the footer, then posts a first `onRefresh`.
 * `loadData` fetches the roster and the per-student paper stats, then fetches data that depends on
 * the homework kind. It fills the shared lists and `courseware`, and on success calls
 * `refreshView`, which rebuilds the footer, the header and the tab fragments. A `Placeholder`
 * event on the EventBus reloads everything while keeping the selected tab.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.ConfirmTeacherHomeworkInfo
import com.ll100.leaf.client.FetchTeacherTestPaperInfo
import com.ll100.leaf.client.HomeworkAnswerSheetsRequest
import com.ll100.leaf.client.HomeworkRemindRequest
import com.ll100.leaf.client.ListHomeworkPapers
import com.ll100.leaf.client.ListenTextRequest
import com.ll100.leaf.client.ReferenceRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.client.TeacherHomeworkPublish
import com.ll100.leaf.client.TeacherTeachershipInfos
import com.ll100.leaf.client.TestPaperInterpretationRequest
import com.ll100.leaf.client.WorkathonerListRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.utils.EventBusUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable

/**
 * Implementing `SwipeRefreshLayout.OnRefreshListener` lets a pull-to-refresh run `onRefresh`,
 * which reloads and jumps back to the first tab.
 */
@ContentLayout(R.layout.activity_workathon_listen_text)
class HomeworkMainActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Request code used when `CheckTestPaperActivity` is started for a result.
         */
        private val CHECK_TEST_PAPER_REQUEST = 100

        /**
         * Exposes the private request code so other classes can match that activity's result
         * against it.
         */
        fun getRequestCode(): Int {
            return CHECK_TEST_PAPER_REQUEST
        }
    }

    /**
     * Read from the "homeworkId" extra, falling back to 0 if it is missing. It selects the
     * homework in `workathon` and is sent with the answer-sheet and homework-paper requests.
     */
    private var msHomeworkId: Long = 0
    /**
     * Assigned only inside `loadData`, by whichever branch matches the homework kind.
     */
    lateinit var courseware: Courseware
    lateinit var homework: CoursewareDetail
    lateinit var teachership: TeachershipInfo
    lateinit var workathon: Assignment
    /**
     * Stays false until the first load succeeds. Each popup copies it into the share item's
     * enabled state when the popup opens.
     */
    var shareEnabled: Boolean = false

    /**
     * Keys are tab titles. Insertion order fixes the tab order as summary, statistics, details,
     * and reused keys are overwritten, not duplicated.
     */
    private var tabFragments = LinkedHashMap<String, Fragment>()

    val viewPager: ViewPager by bindView(R.id.workathon_viewpaper)
    val tabLayout: TabLayout by bindView(R.id.workathon_tab)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val workathonTestPaperHeader: WorkathonTestPaperHeader by bindView(R.id.workathon_test_paper_header)
    val partitionNameText: TextView by bindView(R.id.secondary_title)
    val footerSection: TeacherWorkoutFooterSection by bindView(R.id.start_layout)
    val headerView: LinearLayout by bindView(R.id.title_layout)

    /**
     * These lists are refilled in place by `setLists` and `loadData`. `startMarking` is the
     * exception: it replaces `homeworkPapers` with a new list.
     */
    var workathoners: MutableList<ClassStudent> = ArrayList()
    var testPaperInfo: TestPaperContext? = null
    var answerSheets: MutableList<AnswerSheet> = ArrayList()
    var studentships: MutableList<ClazzStudent> = ArrayList()
    var homeworkPapers: MutableList<HomeworkPaperStatistic> = ArrayList()

    /**
     * Set only in the test-paper branch of `loadData`.
     */
    var interpretation: Interpretation? = null

    @Throws(AccountInvalidException::class)
    protected override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        EventBusUtils.registerIfNeeded(this)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // `workathon.homeworks` must contain this id; the homework shown is the match.
        msHomeworkId = intent.getLongExtra("homeworkId", 0)
        workathon = intent.getSerializableExtra("workathon") as Assignment
        homework = workathon.homeworks.find { it.id == msHomeworkId }!!

        setToolbarTitle(homework.coursewareName)

        val partitionName = homework.partitionName
        val coursewareSubhead = homework.coursewareSubhead

        // The secondary title joins the non-null parts with " - ". For example, subhead "Unit 1"
        // with partition null shows "Unit 1"; with partition "A" it shows "Unit 1 - A".
        if (partitionName.isNullOrBlank() && coursewareSubhead.isNullOrBlank()) {
            partitionNameText.visibility = View.GONE
        } else {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = listOfNotNull(coursewareSubhead, partitionName).joinToString(" - ")
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the view is attached. The spinner is cleared because
        // `loadData` shows its own progress dialog.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }

        // A new popup is inflated on every tap of the menu button.
        setMenuAction("更多", View.OnClickListener {
            //初始化弹出窗口布局
            val popup = PopupWindow(this)
            //给窗体设置布局器
            popup.contentView = LayoutInflater.from(this).inflate(R.layout.pop_teacher_homework_more, null)
            //设置popupview宽高
            popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
            //设置应该包含的具体View、背景图片、focusable、touchable、outsideTouchable、dismiss时操作事件
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popup.isFocusable = true
            popup.isTouchable = true
            popup.isOutsideTouchable = true

            // dim the activity while the popup is shown
            val lp = window.attributes
            lp.alpha = 0.9f
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.attributes = lp
            popup.setOnDismissListener {
                val lp = window.attributes
                lp.alpha = 1.0f
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.attributes = lp
            }

            // 指定的XMove, YMove
            popup.showAsDropDown(menuButton, -150, 0)

            val menuRepeat: TextView = popup.contentView.findViewById(R.id.popup_window_repeat)
            val menuStrength: TextView = popup.contentView.findViewById(R.id.popup_window_strength)
            val menuShare: TextView = popup.contentView.findViewById(R.id.popup_window_share)
            val secondDivider: View = popup.contentView.findViewById(R.id.second_divider)

            // Sharing, and the divider above it, is hidden for reference and listen-text homework.
            // It is also hidden whenever the URL scheme prefix resource differs from "exampleapp".
            if (homework.isReference || homework.isListenText || getString(R.string.url_scheme_prefix) != "exampleapp") {
                secondDivider.visibility = View.GONE
                menuShare.visibility = View.GONE
            }

            menuRepeat.setOnClickListener {
                popup.dismiss()
                reassignHomework()
            }

            menuStrength.setOnClickListener {
                popup.dismiss()

                showProgress("提醒中...")
                // Sends a reminder for this homework. On success only the alert is shown; no local
                // state changes.
                request(HomeworkRemindRequest().apply {
                    setEndpoint()
                    putHomework(homework.id)
                }).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    dismissCurrentDialog()
                    showAlertDialog("提醒成功")
                }, {
                    showError(it)
                })
            }

            menuShare.isEnabled = shareEnabled
            menuShare.setOnClickListener {
                popup.dismiss()
                shareScore()
            }
        })

        headerView.bringToFront()

        // The marking button starts disabled and relabeled on the footer.
        footerSection.publishButton.isEnabled = false
        footerSection.publishButton.text = "批阅"
        footerSection.publishButton.setOnClickListener {
            // Exam or classroom assignments need a confirmation before marking, because marking
            // also lets students see their scores.
            if (workathon.isExamOrClassroom()) {
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setMessage("是否完成批阅并且允许学生查看成绩？")
                builder.setPositiveButton("确定") { _, _ -> startMarking() }
                builder.setNegativeButton("取消") { _, _ -> }
                showBuilderDialog(builder)
            } else {
                startMarking()
            }
        }
    }

    /**
     * Any sheet with `pendingQuestionsCount > 0` opens `CheckTestPaperActivity` with the current
     * data and returns true. For example, pending counts 0 and 2 give one pending sheet, so the
     * screen opens. With no pending sheets it returns false and starts nothing.
     */
    fun hasPendingAnswerSheets(): Boolean {
        val pendingAnswerSheets = answerSheets.filter { it.pendingQuestionsCount > 0 }
        if (pendingAnswerSheets.isNotEmpty()) {
            startActivityForResult<CheckTestPaperActivity>(CHECK_TEST_PAPER_REQUEST,
                "homework" to homework,
                "interpretation" to interpretation,
                "workathoners" to workathoners as Serializable,
                "testPaperInfo" to testPaperInfo as Serializable,
                "answerSheets" to answerSheets as Serializable)
            return true
        }
        return false
    }

    private fun startMarking() {
        // Marking is refused while manual checking remains; the teacher is sent to the check
        // screen instead.
        if (hasPendingAnswerSheets()) return
        showProgress("正在批阅中")
        request(ConfirmTeacherHomeworkInfo().apply {
            resolvePath()
            setHomework(homework.id)
        }).doAfterTerminate {
            dismissCurrentDialog()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                homeworkPapers = it.homeworkPapers.toMutableList()

                footerSection.updateStatus(homeworkPapers, answerSheets, workathoners)
                setupViewPager(viewPager.currentItem)
                // Posting `Placeholder` also reaches this activity's own subscriber,
                // which reloads all the lists while keeping the current tab.
                EventBus.getDefault().post(Placeholder())
        }, {
            showError(it)
        })
    }

    fun createDetailFragment(): HomeworkDetailFragment {
        return HomeworkDetailFragment.newInstance()
    }

    fun createSummaryFragment(): HomeworkInfoFragment {
        return HomeworkInfoFragment.newInstance()
    }

    fun createStatisticsFragment(): HomeworkDetailFragment2 {
        return HomeworkDetailFragment2.newInstance()
    }

    /**
     * Creates new fragment instances and a new adapter on every call. The statistics tab is added
     * only for test papers. Summary and details are always present, so the map holds at least two
     * entries here.
     */
    private fun setupViewPager(currentItem: Int) {
        tabFragments["摘要"] = createSummaryFragment()
        if (homework.isTestPaper) {
            tabFragments["统计"] = createStatisticsFragment()
        }
        tabFragments["详情"] = createDetailFragment()

        // 只有一个的情况下就不显示TAB
        if (tabFragments.size > 1) {
            tabLayout.visibility = View.VISIBLE
        }

        viewPager.adapter = HomeworkPagerAdapter(tabFragments, supportFragmentManager)
        viewPager.adapter!!.notifyDataSetChanged()
        tabLayout.setupWithViewPager(viewPager)
        // Set after `setupWithViewPager` so the tab chosen by the caller is selected again on the
        // new adapter.
        viewPager.currentItem = currentItem
    }

    /**
     * The footer and the header's publish button appear only for class homework. The publish
     * button also needs scores not yet released to students.
     */
    private fun refreshView() {
        if (homework.isClazzHomework) {
            footerSection.visibility = View.VISIBLE
        } else {
            footerSection.visibility = View.GONE
        }

        if (homework.isClazzHomework) {
            if (!homework.isAllowStudentsPublishedScore) {
                workathonTestPaperHeader.publishButton.visibility = View.VISIBLE
                workathonTestPaperHeader.publishButton.setOnClickListener {
                    showProgress("发布中....")
                    // Publishing swaps in the homework returned by the server and re-runs this
                    // method, so the button visibility follows the new flags.
                    request(TeacherHomeworkPublish().apply {
                        usePathPublish()
                        setHomeworkId(homework.id)
                    }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            dismissCurrentDialog()
                            homework = response.homework
                            refreshView()
                    }, { throwable ->
                        dismissCurrentDialog()
                        showError(throwable)
                    })
                }
            } else {
                workathonTestPaperHeader.publishButton.visibility = View.GONE
            }
        } else {
            workathonTestPaperHeader.publishButton.visibility = View.GONE
        }

        footerSection.updateStatus(homeworkPapers, answerSheets, workathoners)
        workathonTestPaperHeader.bindWorkathon(workathon, homework)
        setupViewPager(viewPager.currentItem)
    }

    /**
     * Copies into the existing lists instead of reassigning them, so references already handed out
     * keep seeing current data.
     */
    private fun setLists(workathoners: List<ClassStudent>, homeworkPapers: List<HomeworkPaperStatistic>) {
        this.workathoners.clear()
        this.workathoners.addAll(workathoners)
        this.homeworkPapers.clear()
        this.homeworkPapers.addAll(homeworkPapers)
    }

    /**
     * Reloads while keeping the current tab, unlike `onRefresh`, which returns to tab 0.
     */
    @Subscribe
    fun onEventMainThread(event: Placeholder) {
        loadData(viewPager.currentItem)
    }

    /**
     * The first zip waits for both the roster and the paper stats. Its result only triggers the
     * kind-specific second stage: test papers fetch content and submitted sheets together, then
     * the interpretation; other kinds fetch a single courseware. Success enables sharing and
     * redraws; errors show a message. Either way, `doOnTerminate` stops the spinner and the
     * dialog.
     */
    fun loadData(currentItem: Int = 0) {
        showProgress("加载中.....")
        Observable.zip(fetchWorkathoners(), fetchHomeworkPapers(),
            BiFunction { workathoners: ArrayList<ClassStudent>, homeworkPapers: ArrayList<HomeworkPaperStatistic> ->
                setLists(workathoners, homeworkPapers)
        }).flatMap {
            if (homework.isTestPaper) {
                Observable.zip(fetchTestPaperInfo(), fetchSubmittedAnswerSheets(),
                    BiFunction { testPaperInfo: TestPaperContext, answerSheets: ArrayList<AnswerSheet> ->
                        this.testPaperInfo = testPaperInfo

                        // 小作业指定小专题的情况
                        val testPaperPartitionId = homework.testPaperPartitionId
                        if (testPaperPartitionId != null) {
                            // For homework limited to one partition, only that partition's entries
                            // are kept. For example, entries with partition ids 1, 2, 2 and target
                            // 2 leave two entries.
                            val partition = testPaperInfo.testPaperEntries.filter { it.partitionId == testPaperPartitionId }
                            testPaperInfo.testPaperEntries.clear()
                            testPaperInfo.testPaperEntries.addAll(partition)
                        }

                        // `courseware` is lateinit and is set only by a successful load.
                        // `reassignHomework` reads it, so re-assigning does nothing until a load
                        // has finished.
                        courseware = testPaperInfo.testPaper
                    this.answerSheets.clear()
                    this.answerSheets.addAll(answerSheets)
                }).flatMap {
                    // Runs only after the zip above, because `fetchInterpretation` reads the
                    // `testPaperInfo` set there.
                    fetchInterpretation().map {
                        interpretation = it
                    }
                }
            } else if (homework.isListenText) {
                fetchListenText().map { courseware = it }
            } else if (homework.isReference) {
                fetchReference().map { courseware = it }
            } else if (homework.isRepeatText) {
                fetchRepeatText().map { courseware = it }
            } else {
                fetchCoursewareDetail().map { courseware = it }
            }
        }.observeOn(AndroidSchedulers.mainThread()).doOnTerminate {
            swipeRefreshLayout.isRefreshing= false
            dismissCurrentDialog()
        }.subscribe({
            shareEnabled = true
            refreshView()
        }, {
            showError(it)
        })
    }

    /**
     * Uses the whole paper's total, or the target partition's total when the homework has a
     * partition. It returns "100" when no test-paper data is loaded, as for non-test-paper
     * homework.
     */
    fun getTotalScore(): String {
        var score = testPaperInfo?.testPaper?.totalScore
        if (homework.testPaperPartitionId != null) {
            val targetPartitionInfo = testPaperInfo!!.testPaper.partitions.first {
                it.id == homework.testPaperPartitionId?.toLong()
            }
            score = targetPartitionInfo.totalScore.toString()
        }
        return score ?: "100"
    }

    /**
     * Sharing requires both the class-level and the student-level score publishing flags.
     */
    private fun shareScore() {
        if (!homework.isAllowClazzPublishedScore || !homework.isAllowStudentsPublishedScore) {
            showAlertDialog("该作业无法分享")
            return
        }
        val intent = Intent(this, ShareCoursewareActivity::class.java)
        intent.putExtra("homeworkId", msHomeworkId)
        intent.putExtra("workathon", workathon)
        intent.putExtra("totalScore", getTotalScore())
        intent.putExtra("workathoners", workathoners as Serializable)
        intent.putExtra("homeworkPapers", homeworkPapers as Serializable)
        startActivity(intent)
    }

    /**
     * Checks run in order: a loaded courseware, then class homework, then `courseware.online()`.
     * Only after all three pass are the requests sent.
     */
    private fun reassignHomework() {
        if (!::courseware.isInitialized) {
            return
        }
        if (!homework.isClazzHomework) {
            showAlertDialog("非班级作业, 无法重新布置")
            return
        }
        if (!courseware.online()) {
            showAlertDialog("课件已下线, 无法重新布置")
            return
        }

        // Captured before the requests so the new publish target holds the same students who
        // received this assignment.
        val targetStudentIds = workathoners.map { it.student.id }
        showProgress("加载中...")
        // Teacherships and studentships are fetched in parallel. The returned "OK" only gives the
        // zip a value to emit.
        Observable.zip(fetchTeacherships(), fetchStudentships(),
            BiFunction { teachershipInfos: List<TeachershipInfo>, studentships: List<ClazzStudent> ->
                teachership = teachershipInfos.find { it.clazz.id == workathon.clazz.id }!!
                this.studentships.clear()
                this.studentships.addAll(studentships)
                "OK"
            }).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate { dismissCurrentDialog() }.subscribe({
            // Keeps only the class's studentships whose student was in this assignment.
            val targetStudents = this@HomeworkMainActivity.studentships.filter { targetStudentIds.contains(it.student.id) } as MutableList<ClazzStudent>
            val publishTarget = PublishTarget(teachership, targetStudents, null)
            // Opens publishing with one target (this class's teachership and those students) and
            // this homework's courseware.
            startActivity<PublishMainActivity>(
                "publishTargets" to arrayListOf(publishTarget) as Serializable,
                "choseCoursewares" to arrayListOf(CoursewareRef(
                    courseware,
                    null,
                    homework.schoolbook.id,
                    courseware.textbookId
                )) as Serializable
            )
        }, {
            showError(it)
        })
    }

    override fun onDestroy() {
        // Unregisters before `super.onDestroy()`, matching the registration in `onSafeCreate`.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Only answer sheets with the "submitted" filter are requested.
     */
    fun fetchSubmittedAnswerSheets() = request(HomeworkAnswerSheetsRequest().apply {
        setPath()
        setHomework(msHomeworkId)
        setFilter("submitted")
    })

    /**
     * Lists the studentships of the assignment's class; used only by `reassignHomework`.
     */
    fun fetchStudentships() = request(ClazzStudentshipsRequest().apply {
        setPath()
        setClazz(workathon.clazz.id)
    })

    fun fetchTeacherships() = request(TeacherTeachershipInfos().apply {
        usePathTeachershipInfos()
    })

    fun fetchHomeworkPapers() = request(ListHomeworkPapers().apply {
        resolvePath()
        setHomework(msHomeworkId)
    })

    fun fetchWorkathoners() = request(WorkathonerListRequest().apply {
        setPath()
        setWorkathonId(workathon.id)
    })

    /**
     * The `fetch*` helpers that take a courseware token all use `homework.coursewareToken`; each
     * returns the `Observable` from `request` without subscribing.
     */
    fun fetchTestPaperInfo() = request(FetchTeacherTestPaperInfo().apply {
        resolvePath()
        setToken(homework.coursewareToken)
    })

    /**
     * Requires `testPaperInfo` to be set, so it is called only after `fetchTestPaperInfo` has
     * completed.
     */
    private fun fetchInterpretation() = request(TestPaperInterpretationRequest().apply {
        setEndpoint()
        putToken(testPaperInfo!!.testPaper.token)
    })

    fun fetchCoursewareDetail() = request(SpeechTextRequest().apply {
        usePathSpeechText()
        setToken(homework.coursewareToken)
    })

    fun fetchRepeatText() = request(RepeatTextRequest().apply {
        useRepeatTextEndpoint()
        setToken(homework.coursewareToken)
    })

    fun fetchReference() = request(ReferenceRequest().apply {
        useReferenceEndpoint()
        setToken(homework.coursewareToken)
    })

    fun fetchListenText() = request(ListenTextRequest().apply {
        setPath()
        setToken(homework.coursewareToken)
    })

    /**
     * `loadData`'s default argument resets the pager to the first tab.
     */
    override fun onRefresh() { loadData() }

    /**
     * Titles are copied from the map's keys once, at construction. Rebuilding the tabs therefore
     * needs a new adapter, as `setupViewPager` creates each time.
     */
    inner class HomeworkPagerAdapter(private var tabFragments: LinkedHashMap<String, Fragment>,
                                     fm: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fm) {
        private var tabTitles: List<String> = listOf()

        init {
            tabTitles = tabFragments.keys.toList()
        }

        override fun getCount(): Int {
            return tabFragments.size
        }

        /**
         * Returns the fragment stored under the title at this position, following the map's
         * insertion order.
         */
        override fun getItem(index: Int): Fragment {
            val key = tabTitles[index]
            return tabFragments.getValue(key)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabTitles[position]
        }
    }
}
