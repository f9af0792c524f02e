/*
 * Shows a student's page for one test paper. It loads the paper and the student's answer sheet,
 * renders either a finished or an unfinished layout, and opens the screens for answering, redoing
 * or strengthening. onRefresh is the central path: it zips server requests, stores the results in
 * fields (testPaperInfo, testPaper, testPaperContext, answerSheet), fetches the interpretation
 * when allowed, and then picks a view on the main thread. The view builders and request builders
 * read those fields, so they only work after a refresh has filled them. Subscription checks gate
 * every start action, and account updates arriving over EventBus re-apply that gating.
 */
package com.ll100.leaf.ui.student_taught

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetInterpretationRequest2
import com.ll100.leaf.client.AnswerSheetRequest
import com.ll100.leaf.client.AnswerSheetStrengthenQuizzes
import com.ll100.leaf.client.FetchStudentTestPaperInfo
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.RedoQuizRequest
import com.ll100.leaf.client.ResumeAnswerSheetRequest
import com.ll100.leaf.client.StartTestPaperAnswerSheetRequest
import com.ll100.leaf.client.StudentTestPaperDraftAnswerSheet
import com.ll100.leaf.client.SubmittedTestPaperAnswerSheetRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.AnswerSheetWrapper
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.Answer
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.PageDisplayStyle
import com.ll100.leaf.ui.common.testable.QuestionStatAdapter2
import com.ll100.leaf.ui.common.testable.SubmitQuizFragment
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment3
import com.ll100.leaf.ui.common.testable.TestableSectionBuilder
import com.ll100.leaf.ui.common.testable.TestableSession
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.ui.testable.CoursewareDetailDialog
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableRedoSection
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.util.HashMap
import timber.log.Timber

@lib.common.layout.ContentLayout(R.layout.activity_study_test_paper)
class TestPaperActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener{
    /**
     * account, courseware, schoolbook and subject are assigned in onSafeCreate. testPaper,
     * testPaperInfo and testPaperContext are set only inside a successful onRefresh combiner, so
     * reading them before the first refresh finishes throws.
     */
    lateinit var account: User2
    lateinit var courseware: Courseware
    lateinit var schoolbook: Schoolbook
    lateinit var testPaper: TestPaper
    lateinit var testPaperInfo: TestPaperContext
    lateinit var subject: Subject2
    var interpretation: Interpretation? = null
    /**
     * While null, onRefresh loads the newest draft or submitted sheet. Once a history entry is
     * picked in onActivityResult, every later refresh loads that specific sheet instead; nothing
     * resets it.
     */
    private var answerSheetHeadId: Long? = null
    lateinit var testPaperContext: TestableSession
    var answerSheet: AnswerSheet? = null
    lateinit var recycleAdapter: QuestionStatAdapter2
    /**
     * Each of these getters calls findViewById on every access rather than caching the view.
     */
    val swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.study_test_paper_swipe)
    val stateView: AnswerSheetStatusView get() = findViewById(R.id.study_test_paper_state)
    val vipWarningView: VipWarningView get() = findViewById(R.id.study_test_paper_vip_warning)
    val headerView: StudyTestableHeader get() = findViewById(R.id.study_test_paper_header_view)
    val startSection: HomeworkStartSection get() = findViewById(R.id.start_layout)
    val redoSection: TestableRedoSection get() = findViewById(R.id.redo_section)
    val partitionNameText: TextView get() = findViewById(R.id.secondary_title)
    val recyclerView: RecyclerView get() = findViewById(R.id.recycler)
    val dividerView: View get() = findViewById(R.id.divider_view)
    val scrollView: NestedScrollView get() = findViewById(R.id.scroll_view)

    /**
     * Reached through the adapter's click callback. Without a subscription for the courseware's
     * ticket code it only shows the reminder dialog. Otherwise it spreads the mode map plus
     * entryId, ticketCode and testPaperInfo into the intent extras.
     */
    private fun startTestPage(redo: HashMap<String, Any?>, entryId: Long) {
        val ticketCode = courseware.ticketCode
        if (!account.subscribed(ticketCode)) {
            AccountReminderDialog(this, accountState, account, ticketCode).show()
            return
        }
        // toList copies the shared map, so appending entries here never alters the map the adapter
        // callback keeps reusing.
        val pairs = redo.toList().toMutableList()
        pairs.add(Pair("entryId", entryId))
        pairs.add(Pair("ticketCode", ticketCode))
        pairs.add(Pair("testPaperInfo", testPaperInfo))
        startActivity(intentFor<TestPaperPageActivity>(*pairs.toTypedArray()))
    }

    private fun startTestingActivity(answerSheet: AnswerSheet) {
        mixpanel.trackEventWithProps("学生开始自学练习", schoolbook, testPaper)
        val pairs = arrayOf(
            Pair("schoolbook", schoolbook),
            Pair("mode", ViewMode.testing),
            Pair("answerSheet", answerSheet),
            Pair("ticketCode", testPaper.ticketCode),
            Pair("testPaperInfo", testPaperInfo),
            Pair("testableType", ExamType.stt.toString()),
            Pair("previewFragmentClass", TestablePreviewFragment3::class.java)
        )
        // Request code 0 is not checked later; onActivityResult branches on resultCode only.
        startActivityForResult(intentFor<TestPaperPageActivity>(*pairs), 0)
    }

    private fun bindPaperItems(answerSheet: AnswerSheet?) {
        // The adapter is given a lambda that forwards through ref, so the callback can use map b
        // once it is fully built. ref is assigned after the adapter exists; a click arriving while
        // ref is still null is dropped by the safe call.
        var ref: ((id: Long) -> Unit)? = null;
        val b = HashMap<String, Any?>()

        val sectionBuilder = TestableSectionBuilder(testPaperContext)
        sectionBuilder.parseEntries()
        val sections = sectionBuilder.groupQuestionsByHeading()

        // With a sheet, rows use the FINISHED style and carry the sheet's inputs as Answer
        // objects, and the page opens in view mode. Without one, rows are PENDING and the page
        // opens in preview mode.
        if (answerSheet != null) {
            b["answerSheet"] = answerSheet
            b["interpretation"] = interpretation
            b["mode"] = ViewMode.view

            recycleAdapter = QuestionStatAdapter2(sections, PageDisplayStyle.FINISHED, {id -> ref?.invoke(id)}, arrayListOf(), answerSheet.answerInputs.map { Answer(it) })
        } else {
            recycleAdapter = QuestionStatAdapter2(sections, PageDisplayStyle.PENDING, {id -> ref?.invoke(id)})
            b["mode"] = ViewMode.preview
        }

        ref = {id -> startTestPage(b, id)}

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recycleAdapter
        // The list sits inside the NestedScrollView, so the outer scroll view does the scrolling,
        // and its scroll listener controls pull-to-refresh.
        recyclerView.isNestedScrollingEnabled = false
    }

    /**
     * Requires a non-null answerSheet; onRefresh and onActivityResult only call it when a sheet is
     * held.
     */
    private fun showFinishedView() {
        bindPaperItems(answerSheet)

        headerView.showAnswerSheetHead(answerSheet!!, courseware.standard)
        this.updateSubscriptionViews()

        redoSection.visibility = View.VISIBLE
        startSection.visibility = View.GONE

        RxView.clicks(redoSection.redoButton).subscribe { confirmContinueOrRestart() }
        redoSection.redoInfoTextView.text = "您已完成该作业"
        redoSection.redoInfoLayout.setOnClickListener {
            // The list activity is expected to return answerSheetHeadResultCode with the chosen
            // record, which onActivityResult turns into answerSheetHeadId.
            startActivityForResult(intentFor<AnswerSheetListActivity>("testPaper" to testPaper, "schoolbook" to schoolbook), answerSheetHeadResultCode)
        }
        addStrengthenButton()
        // The status view is hidden only once processing is done; otherwise
        // pollProcessingAnswerSheet may make it visible.
        if (answerSheet!!.isProcessed) {
            stateView.visibility = View.GONE
        }
    }

    private fun showUnfinishedView() {
        bindPaperItems(null)
        headerView.showNotFinished()
        this.updateSubscriptionViews()
        redoSection.visibility = View.GONE
        startSection.visibility = View.VISIBLE

        // 已经做卷
        if (answerSheet != null && answerSheet!!.submittedAt == null) {
            // Every path into this method has answerSheet null or unsubmitted, so this branch is
            // the started-but-unsubmitted case. It relabels the start button to continue and lets
            // the info section open the history list.
            startSection.remindInfoTextView.text = "请点击继续完成作业"
            startSection.startButton.text = "继续完成"
            startSection.estimateTimeTextView.text = "查看历史成绩"
            startSection.infoSection.setOnClickListener {
                startActivityForResult(intentFor<AnswerSheetListActivity>("testPaper" to testPaper, "schoolbook" to schoolbook), answerSheetHeadResultCode)
            }
        } else {
        // 作业从来没做过
            startSection.showCoursewareEstimateTime(courseware)
            startSection.remindInfoTextView.text = "请点击开始作业"
            startSection.startButton.text = "开始答题"
        }

        // Both the start and redo buttons go through confirmContinueOrRestart, which decides
        // between resuming and starting over.
        RxView.clicks(startSection.startButton).subscribe { confirmContinueOrRestart() }
    }

    /**
     * post runs the block after the current layout pass. onRefresh is called directly because
     * setting isRefreshing in code does not trigger the refresh listener.
     */
    private fun refreshData() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * The menu action is added only when at least one input is collected. For example, with three
     * inputs of which one is collected, the action appears; with none collected, or no sheet,
     * nothing is added.
     */
    private fun addStrengthenButton() {
        val collection = answerSheet?.answerInputs?.filter { it.collected }
        if (collection != null && collection.isNotEmpty()) {
            setMenuAction("强化") {
                showPopupMenu()
            }
        }
    }

    /**
     * Runs on create, on each render, and whenever a new account arrives, so the buttons always
     * match the current account's subscription to the courseware ticket code.
     */
    private fun updateSubscriptionViews() {
        val ticketCode = courseware.ticketCode

        if (account.subscribed(ticketCode)) {
            vipWarningView.visibility = View.GONE
            startSection.startButton.isEnabled = true
            redoSection.redoButton.isEnabled = true
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.showUnavailable(account, accountState, ticketCode, this)
            startSection.startButton.isEnabled = false
            redoSection.redoButton.isEnabled = false
        }
    }

    /**
     * Dims the window while the popup is open by lowering alpha to 0.9 with FLAG_DIM_BEHIND. The
     * dismiss listener restores alpha 1 and clears the flag, so closing the popup undoes the
     * dimming.
     */
    private fun showPopupMenu() {
        val c = PopupWindow(this)
        val inflate = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
        c.contentView = inflate
        c.width = ViewGroup.LayoutParams.WRAP_CONTENT
        c.height = ViewGroup.LayoutParams.WRAP_CONTENT
        c.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        c.isFocusable = true
        c.isTouchable = true
        c.isOutsideTouchable = true

        val params = window.attributes
        params.alpha = .9f
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = params

        c.setOnDismissListener(PopupWindow.OnDismissListener {
            val params = window.attributes
            params.alpha = 1f
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.attributes = params
        })
        // Anchored below the toolbar menu button, shifted 150 px to the left.
        c.showAsDropDown(menuButton, -150, 0)


        val view = c.contentView.findViewById<TextView>(R.id.popup_window_repeat)
        val view1 = c.contentView.findViewById<TextView>(R.id.popup_window_strength)
        val b = courseware.ticketCode

        view.setOnClickListener {
            // The subscription check uses the courseware ticket code, falling back to the
            // subject's when that is null. The reminder dialog is given the courseware code as is.
            if (!account.subscribed(b?: subject.ticketCode)) {
                AccountReminderDialog(this, accountState, account, b).show()
                return@setOnClickListener
            }

            c.dismiss()
            // The repeat item dismisses the popup and creates a redo quiz from the current sheet.
            startNewTestingExam()
        }

        view1.setOnClickListener {
            if (!account.subscribed(b?: subject.ticketCode)) {
                AccountReminderDialog(this, accountState, account, b).show()
                return@setOnClickListener
            }

            c.dismiss()
            // The strengthen item dismisses the popup and creates a strengthening quiz from the
            // current sheet.
            startNewExam()
        }
    }

    /**
     * With no sheet, or with the last sheet already submitted, a new sheet is started at once.
     * Otherwise the dialog offers cancel, resume through fetchTestPaper, or restart through
     * confirmRestart, which asks again before discarding the draft.
     */
    private fun confirmContinueOrRestart() {
        // 没有开始过 或者 已经提交
        if (answerSheet == null || answerSheet!!.submittedAt != null) {
            loadAnswerSheetAndStart()
            return
        }

        // 开始过未提交
        val answerInputs = answerSheet!!.answerInputs.groupBy{ it.questionId }

        val completed = answerInputs.filter { (k, v) ->
            return@filter v.none { it.state == AnswerState.unfilled }
        }.count()

        val questions = testPaperContext.questionRepo.items

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("是否继续答题")
        builder.setMessage("您已完成 ${completed} / ${questions.size} 答题")
        builder.setNegativeButton("取消") { _, _ -> }
        builder.setPositiveButton("继续答题") { _, _ -> fetchTestPaper() }
        builder.setNeutralButton("重新开始") { _, _ -> confirmRestart() }

        showBuilderDialog(builder)
    }

    /**
     * Does nothing unless the sheet is still processing. It shows progress, waits 5000 ms, and
     * re-requests the submitted sheet once. If that sheet is still processing it shows an error
     * asking for a manual pull-down refresh; otherwise it reloads the page. There is no repeated
     * polling.
     */
    fun pollProcessingAnswerSheet() {
        if (answerSheet!!.isProcessing) {
            stateView.visibility = View.VISIBLE
            showProgress("正在批改试卷, 请稍后")
            Handler().postDelayed({
                requestSubmittedSheet()
                    .subscribe({
                            e ->
                        dismissCurrentDialog()
                        answerSheet = e.answerSheet
                        if (answerSheet!!.isProcessing) {
                            showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                        } else {
                            refreshData()
                        }
                    }, { e -> showError(e) })
            }, 5000)
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        courseware = bucket.get<Any>("courseware") as Courseware
        schoolbook = bucket.get<Any>("schoolbook") as Schoolbook
        subject = bucket.get<Any>("subject") as Subject2
        account = this.getStudentAccount()
        setToolbarTitle(courseware.name)

        if (!courseware.subhead.isNullOrBlank()) {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = courseware.subhead
        }

        headerView.showCourseware(courseware)
        headerView.detailTextView.setOnClickListener {
            CoursewareDetailDialog(this, courseware, schoolbook).show()
        }

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        refreshData()

        swipeRefreshLayout.setOnRefreshListener(this)
        Timber.d("Courseware: %s", courseware.id)
        updateSubscriptionViews()

        // Pull-to-refresh is enabled only when scrolled to the very top; any offset above 0
        // disables it and shows the divider.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })
    }

    /**
     * Every request below passes courseware.id as the test paper id; only fetchTestPaper uses
     * testPaper.id.
     */
    fun requestAnswerSheet(): Observable<AnswerSheet> {
        val k1 = StartTestPaperAnswerSheetRequest().also {
            it.usePath()
            it.setTestPaperId(courseware.id)
            it.setSchoolbookId(schoolbook.id)
        }

        return this.request(k1)
    }

    fun confirmRestart() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("是否重新答题")
        builder.setMessage("您将失去当前草稿")
        builder.setNegativeButton("取消") { _, _ -> }
        builder.setPositiveButton("确定") { _, _ -> this.loadAnswerSheetAndStart() }

        showBuilderDialog(builder)
    }

    /**
     * Requires answerSheetHeadId; onRefresh calls this only in the branch where it is set.
     */
    fun requestAnswerSheetById(): Observable<AnswerSheet> {
        val i1 = AnswerSheetRequest().also {
            it.useAnswerSheetEndpoint()
            it.setTestPaper(courseware.id)
            it.setAnswerSheet(answerSheetHeadId!!)
        }

        return this.request(i1)
    }

    fun requestDraftSheet(): Observable<AnswerSheetWrapper> {
        val h1 = StudentTestPaperDraftAnswerSheet().also {
            it.usePathDraft()
            it.setTestPaperId(courseware.id)
        }

        return this.request(h1)
    }

    fun requestSubmittedSheet(): Observable<AnswerSheetWrapper> {
        val m1 = SubmittedTestPaperAnswerSheetRequest().also {
            it.usePath()
            it.setTestPaperId(courseware.id)
        }

        return this.request(m1)
    }

    /**
     * Requires answerSheet; every caller checks for it first.
     */
    fun requestStatistics(): Observable<Interpretation> {
        val v1 = AnswerSheetInterpretationRequest2().also {
            it.setEndpoint()
            it.putTestPaper(courseware.id)
            it.putAnswerSheet(answerSheet!!.id)
        }

        return this.request(v1)
    }

    fun requestTestPaperInfo(): Observable<TestPaperContext> {
        val u1 = FetchStudentTestPaperInfo().also {
            it.resolvePath()
            it.setToken(courseware.token)
        }

        return this.request(u1)
    }

    /**
     * Resumes the held unsubmitted sheet and opens the testing screen with the sheet the server
     * returns. The progress dialog is dismissed on both success and error.
     */
    fun fetchTestPaper() {
        showProgress("正在获取试卷...")

        val j1 = ResumeAnswerSheetRequest().also{
            it.useResumeEndpoint()
            it.setTestPaper(testPaper.id)
            it.setAnswerSheet(answerSheet!!.id)
        }

        request(j1)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { d -> dismissCurrentDialog(); startTestingActivity(d) },
            {e -> dismissCurrentDialog(); showError(e)})
    }

    /**
     * doFinally dismisses the progress dialog whether the start request succeeds or fails.
     */
    fun loadAnswerSheetAndStart() {
        showProgress("加载中，请稍后....")
        requestAnswerSheet()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { dismissCurrentDialog() }
            .subscribe({ startTestingActivity(it) }, { showError(it) })
    }

    /**
     * Each zip waits for all of its requests, so any single failure fails the whole refresh and
     * shows an error. The combiners return a placeholder; their real work is the field
     * assignments.
     */
    override fun onRefresh() {
        showProgress("加载中, 请稍后....")

        val headVersion: Observable<Any>
        if (answerSheetHeadId != null) {
            headVersion = Observable
                .zip(
                    this.requestTestPaperInfo(),
                    this.requestAnswerSheetById(),
                    BiFunction { testPaperInfo: TestPaperContext, answerSheet: AnswerSheet ->
                        this.testPaperInfo = testPaperInfo
                        testPaper = testPaperInfo.testPaper
                        this.answerSheet = answerSheet
                        testPaperContext = TestableSession.createFromTestPaper(testPaperInfo, this)
                        "OK"
                    })
        } else {
            headVersion = Observable
                .zip(
                    this.requestTestPaperInfo(),
                    this.requestSubmittedSheet(),
                    this.requestDraftSheet(),
                    Function3 { testPaperInfo: TestPaperContext, submitted: AnswerSheetWrapper, draft: AnswerSheetWrapper ->
                        this.testPaperInfo = testPaperInfo
                        testPaper = testPaperInfo.testPaper

                        // When both a draft and a submitted sheet exist, the one with the later
                        // createdAt wins, and a tie goes to the draft. For example, a draft newer
                        // than the last submission yields the unfinished view with a continue
                        // option. If only one exists it is used; if neither exists, answerSheet
                        // becomes null.
                        answerSheet = if (draft.answerSheet != null && submitted.answerSheet != null) {
                            if (draft.answerSheet!!.createdAt >= submitted.answerSheet!!.createdAt) {
                                draft.answerSheet
                            } else {
                                submitted.answerSheet
                            }
                        } else {
                            draft.answerSheet ?: submitted.answerSheet
                        }

                        testPaperContext = TestableSession.createFromTestPaper(testPaperInfo, this)
                        "OK"
                    }
                )
        }

        // The interpretation is fetched only when a sheet exists and the account is subscribed.
        // Otherwise the value from an earlier refresh is kept, since nothing clears it.
        val snapshotFlow = headVersion
        .flatMap {
            if (answerSheet != null && account.subscribed(testPaper.ticketCode)) {
                requestStatistics().map { interpretation = it }
            } else {
                Observable.just(1)
            }
        }

        // doFinally stops both the dialog and the spinner on success or error. A sheet with
        // submittedAt set selects the finished view; anything else selects the unfinished view.
        snapshotFlow
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dismissCurrentDialog()
                swipeRefreshLayout.isRefreshing = false
            }.subscribe(
                {
                    if (answerSheet != null && answerSheet!!.submittedAt != null) {
                        showFinishedView()
                    } else {
                        showUnfinishedView()
                    }
                }
            ) {
                showError(it)
            }
    }

    /**
     * Creates a redo quiz from the current sheet and opens it in ExamPageActivity with a
     * slide-in-from-bottom animation.
     */
    fun startNewTestingExam() {
        showProgress("正在创建新试卷...")

        // 创建新卷
        val c2 = RedoQuizRequest().also {
            it.setPath()
            it.setAnswerSheetId(answerSheet!!.id)
        }

        this.request(c2)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val pairs = arrayOf(
                    Pair("exam", it),
                    Pair("mode", ViewMode.testing),
                    Pair("subjectCode", schoolbook.subjectCode),
                    Pair("previewFragmentClass", SubmitQuizFragment::class.java)
                )

                val bundle = Bundle()
                // Pairs with a null value are skipped, so only present extras reach the bundle.
                pairs.forEach {
                    if (it.second != null) {
                        bundle.putAll(bundleOf(it))
                    }
                }
                bundle.putBoolean("intentInBottomOutBottom", true)

                startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
                overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                dismissCurrentDialog()
            }, { this.showError(it) })
    }

    /**
     * Same flow as startNewTestingExam, except the quiz comes from the strengthening request.
     */
    fun startNewExam() {
        showProgress("正在创建新试卷...")

        // 创建新卷
        val strengthenRequest = AnswerSheetStrengthenQuizzes().also {
            it.usePathStrengthenQuizzes()
            it.setAnswerSheetId(answerSheet!!.id)
        }

        this.request(strengthenRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val pairs = arrayOf(
                    Pair("exam", it),
                    Pair("mode", ViewMode.testing),
                    Pair("subjectCode", schoolbook.subjectCode),
                    Pair("previewFragmentClass", SubmitQuizFragment::class.java)
                )

                val bundle = Bundle()
                pairs.forEach {
                    if (it.second != null) {
                        bundle.putAll(bundleOf(it))
                    }
                }
                bundle.putBoolean("intentInBottomOutBottom", true)

                startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
                overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                dismissCurrentDialog()
            }, { this.showError(it) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatch is by resultCode alone. A returned sheet replaces the held one, and the
        // interpretation is fetched only if none is held and the account is subscribed.
        if (resultCode == answerSheetResultCode) {
            answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
            var flow: Observable<Any?>

            if (interpretation == null && account.subscribed(testPaper.ticketCode)) {
                flow = requestStatistics().map { interpretation = it }
            } else {
                flow = Observable.just(1)
            }

            flow
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // Runs on the main thread after the optional fetch. It starts the one-shot
                // processing poll before the finished view renders.
                pollProcessingAnswerSheet()
            }.subscribe({
                showFinishedView()
            }) {
                showError(it)
            }
        }

        if (resultCode == answerSheetHeadResultCode) {
            // A record picked from the history list pins the refresh to that sheet and updates the
            // header immediately, ahead of the reload.
            val answerSheetHead = data!!.extras!!.getSerializable("answerSheetHead") as AnswerRecord
            answerSheetHeadId = answerSheetHead.id
            headerView.showAnswerSheetHead(answerSheetHead, courseware.standard)

            refreshData()
        }

        // This result code belongs to the other TestPaperActivity in the workout package;
        // receiving it only triggers a reload.
        if (resultCode == com.ll100.leaf.ui.student_workout.TestPaperActivity.refreshResultCode) {
            refreshData()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // setResult runs before super so the caller receives the held sheet under
        // answerSheetResultCode.
        if (answerSheet != null) {
            val intent = Intent()
            intent.putExtra("answerSheet", answerSheet)
            setResult(answerSheetResultCode, intent)
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregistration in onDestroy, matching the activity's
        // lifetime.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(account: User2) {
        this.account = account
        updateSubscriptionViews()
    }

    companion object {
        /**
         * Code 2 serves both directions: the testing screen returns a sheet with it, and
         * onBackPressed hands the sheet back to this activity's caller. Code 3 marks a
         * history-list pick.
         */
        val answerSheetResultCode = 2
        val answerSheetHeadResultCode = 3
    }
}
