/*
 * Base screen for a teacher viewing a student's repeat-text speaking work. onSafeCreate reads the
 * homework, the assignment and an optional paper statistic from the intent, then keeps a
 * HomeworkFinishedChecker for this activity. submitRepeatText branches on that checker. Unfinished
 * work loads the page and then shows an idle panel over an empty bridge. Finished work loads the
 * page and the submitted record together, stores the record in settings, and replays its entries
 * under an evaluator panel. submitEntries and observeRecording return constant values, so this
 * screen neither uploads entries nor reports recording.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.client.SpeakableSubmittedRecordsRequest
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.IdleSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_taught.StudyTestableHeader
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import lib.common.layout.ContentLayout
import timber.log.Timber

@ContentLayout(R.layout.activity_teacher_homework_speakable_header)
abstract class RepeatTextActivity2 : AbstractSpeakableActivity(), TargetHolder {
    val vipWarningView by bindView<VipWarningView>(R.id.homework_speakable_vip_warning)

    override val jsBridgeView by bindView<JsBridgeView>(R.id.homework_repeat_text_webview)

    override val layout by bindView<RelativeLayout>(R.id.homework_repeat_text_monitor_container)
    val headerView by bindView<StudyTestableHeader>(R.id.study_speakable_text_header)
    /**
     * Null when the intent carries no homeworkPaper; requestRepeatText dereferences it with !!, so
     * the finished branch needs it set.
     */
    override var target: HomeworkPaperStatistic? = null
    lateinit var panelView: IdleSpeakableView

    private fun hideVipWarning() {
        vipWarningView.visibility = View.GONE
    }

    override fun initSpeechEngine() {
        super.initSpeechEngine()
        // The header is redrawn after engine setup so it reflects the current settings and
        // standard.
        headerView.showHomeworkPaper(target, settings, homework.coursewareStandard)
    }

    open lateinit var homework: CoursewareDetail
    lateinit var helper: HomeworkFinishedChecker
    override lateinit var scoreConfig: RankMode
    val sectionTitle by bindView<TextView>(R.id.courseware_type_title)
    open lateinit var workathon: Assignment

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        // The progress dialog stays open until one of the two load paths dismisses it, or until an
        // error finishes the activity.
        showProgress("正在载入内容...")
        account = getCurrentAccount()
        // The homework and workathon extras are hard casts and throw if missing. homeworkPaper
        // uses as? and may be null.
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        workathon = intent.getSerializableExtra("workathon") as Assignment
        target = intent.getSerializableExtra("homeworkPaper") as? HomeworkPaperStatistic

        schoolbook = homework.schoolbook
        helper = HomeworkFinishedChecker(this)
        scoreConfig = homework.coursewareStandard
        Timber.d("Homework: %s", homework.id)
    }

    fun loadRecordedEntries() {
        // Lets the screen turn off again while existing recordings are shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        headerView.showHomeworkPaper(target, settings, homework.coursewareStandard)
        // settings must already hold the fetched record; the zip in submitRepeatText assigns it
        // before calling here.
        val records = settings!!.entries

        loadBridgeData(records, true).subscribe(
            {
                // The evaluator panel replaces the current one only after the bridge data has
                // loaded.
                switchPanel(AudioEvaluatorPanel(this))
                dismissCurrentDialog()
            },
            {
                showErrorAndFinish(it)
            }
        )
    }
    /**
     * Handles unfinished work. It loads the bridge with no entries, creates a fresh RecordSession
     * sized by itemCount() in the account's recording directory, and then shows the idle panel
     * through finishSpeaking.
     */
    protected fun submitWithEmptyEntries() {
        headerView.showHomeworkPaper(target, settings, homework.coursewareStandard)
        loadBridgeData(ArrayList(), true).subscribe(
            {
                evaluator = RecordSession(itemCount(), accountState.recordingDir)
                dismissCurrentDialog()
                finishSpeaking()
            },
            {
                showErrorAndFinish(it)
            }
        )
    }

    fun okOnMainThread(): Observable<String> {
        // Emits one "OK" and delivers it on the Android main thread.
        return Observable.just("OK").observeOn(AndroidSchedulers.mainThread())
    }

    protected open fun submitRepeatText() {
        // The engine starts with the same unfinished flag that picks the branch below.
        startEngine(helper.isNotFinished())
        if (helper.isNotFinished()) {
            loadPage()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { submitWithEmptyEntries() },
                            { showErrorAndFinish(it) }
                    )
        } else {
            // zip emits only after both loadPage and requestRepeatText have emitted, and an error
            // from either goes to showErrorAndFinish. The combiner writes the record into settings
            // as a side effect, which loadRecordedEntries then reads on the main thread.
            Observable.zip(loadPage(), requestRepeatText(), BiFunction { _: String, repeatTextRecord: SpeakableRecord ->
                settings = repeatTextRecord
                "OK"
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { loadRecordedEntries() },
                            { showErrorAndFinish(it) }
                    )
        }
    }

    protected open fun requestRepeatText(): Observable<SpeakableRecord> {
        // Asks for the records submitted for the target's homework paper. The method is open, so
        // subclasses can change the source.
        return request(SpeakableSubmittedRecordsRequest().apply {
            setEndpoint()
            putHomeworkPaper(this@RepeatTextActivity2.target!!.id)
        })
    }

    override fun submitEntries(entries: List<RecordingAssessment>): Observable<String> {
        // Completes with "OK" without sending the entries anywhere.
        return Observable.just("OK")
    }

    override fun finishSpeaking() {
        // The idle view is kept in panelView after the switch, and the VIP warning is hidden.
        panelView = IdleSpeakableView(this)
        switchPanel(panelView)
        hideVipWarning()
    }

    override fun observeRecording(): Observable<Boolean> {
        // Always reports that no recording is in progress.
        return Observable.just(false)
    }

}
