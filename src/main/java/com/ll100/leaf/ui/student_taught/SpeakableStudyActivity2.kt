/*
 * Runs a self-study speaking session for one courseware. On creation it reads the courseware and
 * schoolbook from the intent, starts the spent-time timer and loads the page and the speech
 * engine. When loading finishes, an existing saved record (settings) is shown with a retry button;
 * without one, restartStudy clears the bridge and creates a new RecordSession. Submitting asks for
 * confirmation, stops the timer and uploads the entries, any cached audio and the spent time. The
 * returned record is stored, shown, and handed back to the caller under RESULT_CODE. Recording is
 * allowed only when the account is subscribed to the courseware's ticketCode.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.client.SpeakableRecordCreateRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.EvaluatorPanel
import com.ll100.leaf.ui.common.speakable.IdleSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.SpentTimer
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus

@ContentLayout(R.layout.activity_study_speakable_text)
abstract class SpeakableStudyActivity2 : AbstractSpeakableActivity(), SpentTimer {
    override var spentTimeInterval: Disposable? = null
    /**
     * Stays null until setSpentTime runs; onTimerTick shows nothing while it is null, and
     * submitEntries requires it to be set.
     */
    var spentTime: Long? = null
        private set

    override val jsBridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)
    override val layout: RelativeLayout by bindView(R.id.study_repeat_text_monitor_container)

    val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
    val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)

    /**
     * scoreConfig returns this directly, so it must be assigned before scoreConfig is first read.
     */
    lateinit var scoreType: RankMode

    override val scoreConfig: RankMode
        get() = scoreType

    /**
     * Replaced by a new IdleSpeakableView each time finishSpeaking runs.
     */
    lateinit var panelView: IdleSpeakableView

    override fun setSpentTime(spentTime: Long?) {
        this.spentTime = spentTime
    }

    override fun onTimerTick() {
        if (spentTime == null) { return }
        spentTimerTextView.text = "已用时 ${DateFormatUtils.formatMinuteSecond(spentTime!!)}"
    }

    protected override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        showProgress("正在载入内容...")
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        // Both extras are cast without a null check, so the launching intent must carry
        // "courseware" and "schoolbook".
        courseware = intent.getSerializableExtra("courseware") as Courseware

        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook

        // When no saved record exists, restartStudy later resets this timer after loading; with a
        // saved record it keeps running from here.
        resetAndStartSpentTimer()
        testing = true

        coursewareNameTextView.text = courseware.name

        loadContent()
        initSpeechEngine()
    }

    override fun observeRecording(): Observable<Boolean> {
        mixpanel.trackEventWithProps("学生开始自学练习", schoolbook, courseware)
        // Tracks the start event, then emits a single false.
        return Observable.just(false)
    }

    override fun isRecordable(): Boolean {
        val allows = account.subscribed(courseware.ticketCode)
        if (!allows) {
            // The reminder dialog opens as a side effect, and the caller only receives false.
            AccountReminderDialog(this, accountState, account, courseware.ticketCode).show()
        }
        return allows
    }

    override fun onBackPressed() {
        // The result is set only when a record exists; otherwise the caller gets whatever result
        // was already set.
        if (settings != null) {
            val data = Intent()
            data.putExtra("speakableRecord", settings)
            setResult(SpeakableStudyActivity2.RESULT_CODE, data)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Clears the previous attempt: no item is selected and, when restartTimer is set, the spent
     * timer starts again from zero.
     */
    private fun resetSpeakable(restartTimer: Boolean) {
        currentIndex = -1
        if (restartTimer) {
            cancelSpentTimer()
            resetAndStartSpentTimer()
        }
    }

    protected fun restartStudy() {
        // Resets the current item to -1 and restarts the spent timer from zero before the bridge
        // reload.
        resetSpeakable(true)

        // Reload the bridge without entries so a new attempt starts from scratch
        loadBridgeData(ArrayList(), account.subscribed(courseware.ticketCode))
            .subscribe({
                    // itemCount() is read only after the empty reload succeeds, so the session is
                    // sized from the reloaded bridge.
                    evaluator = RecordSession(itemCount(), accountState.recordingDir)
                    dismissCurrentDialog()
                    finishSpeaking()
                }, { error ->
                    showErrorAndFinish(error)
                })
    }

    fun loadSavedRecord() {
        // Lets the screen turn off again while a saved record is displayed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Callers must set settings first; it is dereferenced without a check.
        val entries = settings!!.entries
        val loadObs = loadBridgeData(entries, account.subscribed(courseware.ticketCode))
        loadObs.subscribe(
            {
                dismissCurrentDialog()

                // The result panel's right button starts a fresh attempt through restartStudy.
                val evaluatorView: EvaluatorPanel = AudioEvaluatorPanel(this)
                evaluatorView.showText(evaluatorView.evaluatorRightButton, "重新答题")
                evaluatorView.evaluatorRightButton.setOnClickListener {
                    restartStudy()
                }
                switchPanel(evaluatorView)
            },
            { error -> showErrorAndFinish(error) }
        )
    }

    protected open fun loadContent() {
        val loadObs = loadPage()
        loadObs.observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(Action {
                dismissCurrentDialog()
            })
            .subscribe(
                {
                    // A stored record takes priority: it is displayed instead of starting a new
                    // attempt.
                    if (settings != null) {
                        loadSavedRecord()
                        return@subscribe
                    }
                    restartStudy()
                },
                { error ->
                    showErrorAndFinish(error)
                }
            )
    }

    override fun submitEntries(entries: List<RecordingAssessment>): Observable<String> {
        // The returned observable emits "OK" only after a successful upload and never signals
        // completion or an error. Failures are shown in place, and errors recognised by
        // CountdownTimer.isCancellation are dropped silently.
        return Observable.create<String> { subscriber ->
            createConfirmObservable("提交自学记录", "上传后可继续练习!", action = "提交", cancel = "取消").flatMap {
                // The timer stops only after the user confirms, so time spent in the dialog is
                // counted.
                cancelSpentTimer()
                val request = SpeakableRecordCreateRequest()
                request.setRecordsPath()
                request.setSpeakableTextId(courseware.id)
                request.addSpeakableEntries(entries.toMutableList())
                // evaluator must already exist (set by restartStudy); the audio file is attached
                // only when one was cached.
                val cachedRecordFile = evaluator!!.cachedRecordFile
                if (cachedRecordFile != null) {
                    request.setAudioFile(cachedRecordFile)
                }
                // The Long is narrowed with toInt for the request.
                request.setSpentTime(spentTime!!.toInt())
                this.request(request)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe(
                { speakableRecord ->
                    this.settings = speakableRecord
                    // Storing the record first lets loadSavedRecord read its entries and lets
                    // onBackPressed return it.
                    loadSavedRecord()

                    mixpanel.trackEventWithProps("学生完成自学练习", schoolbook, courseware, speakableRecord)
                    dismissCurrentDialog()
                    // Because settings is now non-null, this sets the RESULT_CODE result with the
                    // record before the base back handling runs.
                    onBackPressed()

                    subscriber.onNext("OK")
                },
                { error ->
                    if (!CountdownTimer.isCancellation(error)) {
                        showError(error)
                    }
                }
            )
        }
    }

    override fun finishSpeaking() {
        panelView = IdleSpeakableView(this)
        switchPanel(panelView)
    }

    companion object {
        /**
         * Result code set in onBackPressed when a speakableRecord extra is returned.
         */
        val RESULT_CODE = 106
    }
}
