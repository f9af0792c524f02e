/*
 * Base screen for previewing a speaking homework. On create it reads the courseware, assignment
 * and subject from the intent extras, then starts a refresh that loads the paper status and the
 * page together. When the paper is finished, the refresh also fetches the submitted speakable
 * record into settings. It then shows the finished view (playback, results, redo note) or the
 * unfinished view (start footer and a new record session), chosen by helper.isFinished. Subclasses
 * hook in through onBeforeDisplay, onAfterDisplay and onPaperReady, which run in that order before
 * either view is shown.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.StudentHomeworkPaperRequest
import com.ll100.leaf.client.StudentHomeworkSubmittedSpeakableRecords
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableRedoSection
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import timber.log.Timber
import org.joda.time.DateTime
import lib.common.layout.ContentLayout
import kotterknife.bindView

@ContentLayout(R.layout.activity_homework_spakable_preview)
abstract class AbstractHomeworkSpeakableActivity : AbstractSpeakableActivity(), SwipeRefreshLayout.OnRefreshListener, HomeworkPaperProvider {
    override lateinit var layout: RelativeLayout

    val vipWarningView: VipWarningView by bindView(R.id.homework_speakable_vip_warning)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_speakable_text_header)
    val audioLayout: TestableAudioPanel by bindView(R.id.audio_panel)
    val textableFooterLayout: HomeworkStartSection by bindView(R.id.start_layout)
    val coursewareTypeTitle: TextView by bindView(R.id.courseware_type_title)
    val redoSection: TestableRedoSection by bindView(R.id.redo_section)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    override val jsBridgeView: JsBridgeView by bindView(R.id.homework_repeat_text_webview)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)

    /**
     * Replaced on every load from the paper response. It stays null until the first load finishes,
     * or when the response carries no paper.
     */
    override var homeworkPaper: HomeworkPaperStatistic? = null

    open lateinit var homework: CoursewareDetail
    open lateinit var workathon: Assignment
    open lateinit var subject: Subject2
    /**
     * Created in onSafeCreate before the first refresh is posted. loadData reads its isFinished
     * flag to pick the finished or unfinished view.
     */
    lateinit var helper: WorkoutRecordGuard

    var callback: HomeworkDetailDialog? = null

    /**
     * Called by showUnfinished once the record session exists. It does nothing here, so subclasses
     * can override it.
     */
    override fun finishSpeaking() {}

    open fun onBeforeDisplay() {}
    open fun onAfterDisplay() {}
    open fun onPaperReady() {}

    /**
     * Must be assigned before scoreConfig is read, or the lateinit access throws.
     */
    lateinit var scoreType: RankMode

    override val scoreConfig: RankMode
        get() = scoreType

    /**
     * Always emits false.
     */
    override fun observeRecording(): Observable<Boolean> {
        return Observable.just(false)
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        showProgress("正在载入内容...")
        account = getCurrentAccount()
        testing = false
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The casts throw if an extra is missing, so the starting intent must carry all three.
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        schoolbook = homework.schoolbook
        workathon = intent.getSerializableExtra("workathon") as Assignment
        subject = intent.getSerializableExtra("subject") as Subject2
        setToolbarTitle(homework.coursewareName)
        headerView.showDeadline(workathon)

        helper = WorkoutRecordGuard(this)
        Timber.d("Homework: %s", homework.id)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the view is attached. Setting isRefreshing from code
        // does not notify the listener, so onRefresh is called directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true

            onRefresh()
        }

        // Pull-to-refresh works only at the top of the content. For example, scrollY 0 enables it
        // and hides the divider, while scrollY 12 disables it and shows the divider.
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }
    }

    /**
     * Needs settings to be non-null because of the !! calls. Settings is filled by
     * fetchSpeakableRecord for a finished paper, or by onActivityResult.
     */
    fun showFinished() {
        textableFooterLayout.visibility = View.GONE
        audioLayout.setup(settings!!.audioUrl())
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        headerView.showHomeworkPaper(homeworkPaper, settings, homework.coursewareStandard)
        // For accounts not subscribed to the subject's ticket code, the result area is hidden and
        // a completed status label in the warning colour is shown instead.
        if (!account.subscribed(subject.ticketCode)) {
            headerView.statusTextView.visibility = View.VISIBLE
            headerView.statusTextView.text = "完成"
            headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
            headerView.resultLinearLayout.visibility = View.GONE

        }
        // Feeds the stored entries to the web bridge. On success the progress dialog is dismissed;
        // on error the activity closes.
        loadBridgeData(settings!!.entries, account.subscribed(subject.ticketCode))
            .subscribe(Consumer { dismissCurrentDialog() }, Consumer {
                e -> showErrorAndFinish(e)
            } )

        audioLayout.visibility = View.VISIBLE
        textableFooterLayout.visibility = View.GONE

        // The redo note appears only while the deadline is still ahead and at least one submission
        // exists. A submissionCount of 0 leaves it hidden.
        if (DateTime(workathon.deadlineAt).isAfterNow) {
            if (homeworkPaper!!.submissionCount >= 1) {
                redoSection.redoInfoLayout.visibility = View.GONE
                redoSection.redoTextView.visibility = View.VISIBLE
                redoSection.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Loads the bridge with no entries, then creates a RecordSession sized by itemCount() in the
     * account's recording directory.
     */
    protected fun showUnfinished() {
        textableFooterLayout.visibility = View.VISIBLE

        headerView.showHomeworkPaper(null,  null, homework.coursewareStandard)
        loadBridgeData(ArrayList(), account.subscribed(subject.ticketCode)).subscribe(
            Consumer {
                evaluator = RecordSession(itemCount(), accountState.recordingDir)
                dismissCurrentDialog()
                finishSpeaking()
            }, Consumer { e -> showErrorAndFinish(e) }
        )
        audioLayout.visibility = View.GONE
    }

    /**
     * Builds the paper request for this homework id and returns its response stream.
     */
    fun fetchHomeworkPaperBox(): Observable<HomeworkPaperLink> {
        val paperRequest = StudentHomeworkPaperRequest()
        paperRequest.setPath()
        paperRequest.setHomework(homework.id)
        return request(paperRequest)
    }

    override fun onRefresh() {
        loadData()
    }

    protected open fun loadData() {
        // zip waits for both the paper and the page. The page string is discarded, and the "OK"
        // result is only a completion signal.
        Observable.zip(
            fetchHomeworkPaperBox(),
            loadPage(),
            BiFunction<HomeworkPaperLink, String, String> { homeworkPaperBox, _ ->
                homeworkPaper = homeworkPaperBox.homeworkPaper
                "OK"
            }).flatMap {
            // The submitted record is fetched only for a finished paper. The map stores it in
            // settings, and what it emits is ignored.
            if (homeworkPaper != null && homeworkPaper!!.isFinished()) {
                fetchSpeakableRecord().map { speakableRecord: SpeakableRecord -> settings = speakableRecord }
            } else {
                Observable.just("OK")
            }
        }.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
            swipeRefreshLayout.isRefreshing = false
            dismissCurrentDialog()
        }.subscribe(Consumer {
            onBeforeDisplay()
            onAfterDisplay()
            onPaperReady()
            headerView.showDeadline(workathon)
            // The view is chosen by the guard's flag, not by the paper's own isFinished.
            if (helper.isFinished) {
                showFinished()
            } else {
                showUnfinished()
            }
        },Consumer { e -> showError(e) })
    }

    protected open fun fetchSpeakableRecord(): Observable<SpeakableRecord> {
        val recordsRequest = StudentHomeworkSubmittedSpeakableRecords()
        recordsRequest.resolvePath()
        recordsRequest.setHomework(homework.id)

        return request(recordsRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the speaking result code with data counts. The returned record replaces settings
        // and triggers a reload. super is called in every case.
        if (resultCode == SPEAKABLE_RESULT_CODE && data != null) {
            settings = data.getSerializableExtra("speakableRecord") as SpeakableRecord
            onRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Submitting does nothing on this screen and returns "OK" at once.
     */
    override fun submitEntries(entries: List<RecordingAssessment>): Observable<String> {
        return Observable.just("OK")
    }

    override fun onDestroy() {
        // Releases the player before the superclass tears down the activity.
        audioLayout.audioPlayer.release()
        super.onDestroy()
    }

    public override fun onPause() {
        // Stops playback when the screen leaves the foreground.
        audioLayout.audioPlayer.pause()
        super.onPause()
    }

    companion object {
        /**
         * Result code that onActivityResult checks for a returned speakable record.
         */
        val SPEAKABLE_RESULT_CODE = 106
    }
}
