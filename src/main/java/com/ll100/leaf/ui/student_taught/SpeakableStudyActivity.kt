/*
 * Base screen for a student's self-study of one speakable courseware. On creation it reads the
 * courseware and schoolbook from the bucket, then starts a refresh that loads the page together
 * with a record request. The resulting `settings` decides the view: finished-record detail with
 * audio and a history link, or a start state with a fresh RecordSession. Subscription status
 * enables or disables the start and redo buttons; it is re-checked after each load and whenever a
 * User2 event arrives. Results from the history list or from SpeakableStudyActivity2 set
 * selectedRecordId, so later refreshes fetch that record instead of the latest submitted one.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.SpeakableRecordRequest
import com.ll100.leaf.client.SpeakableTextSubmittedRecordRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.AnswerRecord2
import com.ll100.leaf.model.SpeakableRecordHolder
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.CoursewareDetailDialog
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableRedoSection
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivityForResult

@ContentLayout(R.layout.activity_speakable_base)
abstract class SpeakableStudyActivity: AbstractSpeakableActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Must be assigned before `layout` is read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var panelViewContainer: RelativeLayout

    override val layout: RelativeLayout
        get() = panelViewContainer

    override val jsBridgeView: JsBridgeView
        get() = bridgeView

    val vipWarningView: VipWarningView by bindView(R.id.study_speakable_text_vip_warning)

    val headerView: StudyTestableHeader by bindView(R.id.study_speakable_text_header)

    private val bridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)

    val coursewareTypeTitle: TextView by bindView(R.id.courseware_type_title)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)

    val startSection: HomeworkStartSection by bindView(R.id.start_layout)
    val redoSection: TestableRedoSection by bindView(R.id.redo_section)

    val dividerView: View by bindView(R.id.divider_view)

    val scrollView: NestedScrollView by bindView(R.id.scroll_view)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    /**
     * Null means refreshes ask for the latest submitted record box. A value means they fetch that
     * exact record.
     */
    private var selectedRecordId: Long? = null

    /**
     * Backs scoreConfig. Reading it before a subclass assigns it throws.
     */
    lateinit var scoreType : RankMode

    /**
     * Posting to the view queue defers the spinner and the load until the current message
     * finishes. Because of this, code that follows a call still runs before loading starts.
     */
    private fun postRefresh() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }

    /**
     * A subscribed ticket hides the warning and enables both buttons. Otherwise the warning shows,
     * explains why the courseware is unavailable, and both buttons are disabled.
     */
    private fun updateSubscriptionState() {
        val ticketCode = courseware.ticketCode
        if (account.subscribed(ticketCode)) {
            vipWarningView.visibility = View.GONE
            startSection.startButton.isEnabled = true
            redoSection.redoButton.isEnabled = true
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.showUnavailable(
                account,
                accountState,
                ticketCode,
                this
            )
            startSection.startButton.isEnabled = false
            redoSection.redoButton.isEnabled = false
        }
    }

    override fun onRefresh() {
        loadSpeakableRecords()
    }

    override val scoreConfig: RankMode
        get() {
            return scoreType
        }

    /**
     * Records the start of practice for analytics and emits false right away.
     */
    override fun observeRecording(): Observable<Boolean> {
        mixpanel.trackEventWithProps("学生开始自学练习", schoolbook, courseware)
        return Observable.just(false)
    }

    override fun finishSpeaking() {
    }

    /**
     * The courseware and schoolbook must be taken from the bucket before anything reads them.
     * postRefresh only queues the load, so initSpeechEngine and the testing reset run first.
     */
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        showProgress("正在载入内容...")
        courseware = bucket.get<Any>("courseware") as Courseware
        schoolbook = bucket.get<Any>("schoolbook") as Schoolbook

        headerView.showCourseware(courseware)
        headerView.detailTextView.setOnClickListener {
            CoursewareDetailDialog(this, courseware, schoolbook).show()
        }
        setToolbarTitle(courseware.name)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        postRefresh()
        initSpeechEngine()
        testing = false

        // Swipe-to-refresh is allowed only at the top, so pulling down while scrolled moves the
        // content and does not reload. The divider appears only when scrolled.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.setEnabled(false)
                dividerView.setVisibility(View.VISIBLE)
            } else {
                swipeRefreshLayout.setEnabled(true)
                dividerView.setVisibility(View.GONE)
            }
        })
    }

    /**
     * Requires `settings` to be non-null; every `!!` below throws otherwise. The bridge receives
     * the record's entries, and `shouldLoadBridge` follows the subscription state.
     */
    fun showRecordDetail() {
        redoSection.visibility = View.VISIBLE
        startSection.visibility = View.GONE
        redoSection.redoInfoTextView.text = "您已完成该作业"
        headerView.showSpeakableRecordHead(settings!!, courseware.standard)

        redoSection.redoInfoLayout.setOnClickListener {
            startActivityForResult<SpeakableRecordListHistoryActivity>(
                SpeakableRecordListHistoryActivity.RESULT_CODE,
                "courseware" to courseware
            )
        }

        // The record is only being reviewed, not recorded, so the screen may turn off again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val shouldLoadBridge = account.subscribed(courseware.ticketCode)
        loadBridgeData(settings!!.entries, shouldLoadBridge)
            .subscribe(
                { dismissCurrentDialog() },
                { error -> showErrorAndFinish(error) }
            )

        // Taking the player from the panel lets onPause and onDestroy act on the same instance.
        audioPanel.setup(settings!!.audioUrl())
        audioPlayer = audioPanel.audioPlayer
        audioPanel.visibility = View.VISIBLE
    }

    /**
     * The bridge gets an empty entry list here. The evaluator is created only after the bridge
     * load succeeds, using itemCount() at that moment.
     */
    fun showStartState() {
        redoSection.visibility = View.GONE
        startSection.visibility = View.VISIBLE
        headerView.showNotFinished()

        val shouldLoadBridge = account.subscribed(courseware.ticketCode)
        loadBridgeData(ArrayList(), shouldLoadBridge)
            .subscribe(
                {
                    evaluator = RecordSession(itemCount(), accountState.recordingDir)
                    dismissCurrentDialog()
                },
                { error -> showErrorAndFinish(error) }
            )
        audioPanel.visibility = View.GONE
    }

    /**
     * The zip waits for both the page and the record before anything changes. For example, with
     * selectedRecordId = 42, record 42 becomes settings. With null, the submitted box's record
     * becomes settings; if the box holds none, the start state shows. The "OK" value is discarded.
     */
    protected open fun loadSpeakableRecords() {
        val loader = if (selectedRecordId != null) {
            Observable.zip(
                loadPage(),
                requestSpeakableRecord(),
                BiFunction { _: String, speakableRecord: SpeakableRecord ->
                    settings = speakableRecord
                    return@BiFunction "OK"
                })
        } else {
            Observable.zip(
                loadPage(),
                requestSpeakableRecordBox(),
                BiFunction { _: String, speakableRecordBox: SpeakableRecordHolder ->
                    settings = speakableRecordBox.speakableRecord
                    return@BiFunction "OK"
                })
        }

        // doAfterTerminate runs on success and on error, so the spinner and progress dialog are
        // always cleared.
        loader.observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                swipeRefreshLayout.setRefreshing(false)
                dismissCurrentDialog()
            }
            .subscribe({
                updateSubscriptionState()
                if (settings != null) {
                    showRecordDetail()
                } else {
                    showStartState()
                }

            }, { error ->
                showErrorAndFinish(error)
            })
    }

    /**
     * Called only from the branch where selectedRecordId was checked as non-null. Called
     * elsewhere, the `!!` would throw.
     */
    fun requestSpeakableRecord() : Observable<SpeakableRecord> {
        val request = SpeakableRecordRequest()
        request.setRecordPath()
        request.setSpeakableTextId(courseware.id)
        request.setSpeakableRecordId(selectedRecordId!!)
        return request(request)
    }

    fun requestSpeakableRecordBox() : Observable<SpeakableRecordHolder> {
        val request = SpeakableTextSubmittedRecordRequest()
        request.setPath()
        request.setSpeakableText(courseware.id)
        return request(request)
    }

    /**
     * Dispatches on resultCode, not requestCode. A history pick updates the header at once, then
     * refreshes to fetch that record. A result from SpeakableStudyActivity2 shows its record
     * immediately, then refreshes in the background.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == SpeakableRecordListHistoryActivity.RESULT_CODE) {
            // If the extra is missing, the cast of null to a non-null type throws.
            val speakableRecordHead = data?.getSerializableExtra("speakableRecordHead") as AnswerRecord2
            selectedRecordId = speakableRecordHead.id
            showProgress("加载中.....")
            headerView.showSpeakableRecordHead(speakableRecordHead, courseware.standard)
            postRefresh()
        }
        if (resultCode == SpeakableStudyActivity2.RESULT_CODE) {
            settings = data!!.getSerializableExtra("speakableRecord") as SpeakableRecord
            selectedRecordId = settings!!.id
            showRecordDetail()
            postRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Registering here pairs with the unregister in onDestroy, so events reach this screen only
     * while it exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * The history menu is added only if a record is already loaded when the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (this.settings != null) {
            menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayer.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The posted User2 is ignored; the state is re-read from `account`.
     */
    @Subscribe
    fun onEventMainThread(account: User2) {
        updateSubscriptionState()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Returns "OK" immediately without using the entries.
     */
    override fun submitEntries(entries: List<RecordingAssessment>): Observable<String> {
        return Observable.just("OK")
    }
}
