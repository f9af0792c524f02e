/*
 * Runs a self-study speaking session for one courseware and uploads the results. onSafeCreate
 * reads the courseware and schoolbook from the intent, takes the scoring mode from the courseware,
 * starts the spent-time timer and calls fetchAndReload. That loads the page and then, on the main
 * thread, starts the engine, loads bridge data, creates the RecordSession and shows the idle
 * panel. submitEntries asks for confirmation, stops the timer and uploads the entries, any cached
 * audio and the spent time. On success the response is kept in settings, and onBackPressed hands
 * it back to the caller with resultCode.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.client.SpeakableTextRecordsUploadRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.speakable.IdleSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.SpentTimer
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus

@ContentLayout(R.layout.activity_teacher_study_speakable_text)
abstract class TeacherStudySpeakableTextActivity : AbstractSpeakableActivity(), SpentTimer {
    /**
     * Set by setSpentTime and read only through the open getSpentTime, so a subclass overriding
     * the getter changes what both the timer label and the upload see.
     */
    private var spentTime: Long? = null

    override var spentTimeInterval: Disposable? = null

    private val bridgeView by bindView<JsBridgeView>(R.id.study_repeat_text_webview)
    val coursewareNameTextView by bindView<TextView>(R.id.courseware_name_text)
    val spentTimerTextView by bindView<TextView>(R.id.spent_timer_text)
    private val panelViewContainer by bindView<RelativeLayout>(R.id.study_repeat_text_monitor_container)

    lateinit var panelView: IdleSpeakableView
    lateinit var scoreType: RankMode
    protected open fun fetchAndReload() {
        val speechObservable = loadPage()
        speechObservable.observeOn(AndroidSchedulers.mainThread()).subscribe({
            reloadRecording()
        }, {
            showErrorAndFinish(it)
        })
    }

    private fun reloadRecording() {
        startEngine(true)

        loadBridgeData(mutableListOf(), true).subscribe({
            // The evaluator is created only here, after bridge data loads. submitEntries
            // dereferences it with !!, so submitting before this point throws.
            evaluator = RecordSession(itemCount(), accountState.recordingDir)
            dismissCurrentDialog()
            finishSpeaking()
        }, {
            showErrorAndFinish(it)
        })
    }
    override fun onTimerTick() {
        // Until setSpentTime supplies a value, ticks leave the label unchanged.
        if (getSpentTime() == null) return

        spentTimerTextView.text = "已用时 ${DateFormatUtils.formatMinuteSecond(getSpentTime()!!)}"
    }

    override fun finishSpeaking() {
        panelView = IdleSpeakableView(this@TeacherStudySpeakableTextActivity)
        switchPanel(panelView)
    }

    /**
     * Reads the lateinit scoreType, so it throws if asked for before onSafeCreate has set it from
     * courseware.standard.
     */
    override val scoreConfig: RankMode
        get() {
            return scoreType
        }

    override fun observeRecording(): Observable<Boolean> {
        mixpanel.trackEventWithProps("学生开始自学练习", schoolbook, courseware)
        // Records the start event with the current schoolbook and courseware, then emits a single
        // false.
        return Observable.just(false)
    }

    override val jsBridgeView: JsBridgeView
        get() {
            return bridgeView
        }

    override val layout: RelativeLayout
        get() {
            return panelViewContainer
        }
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        showProgress("正在载入内容...")
        this.setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

        // Both extras are cast without a null check, so a caller that omits either one crashes
        // here.
        courseware = intent.getSerializableExtra("courseware") as Courseware
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        scoreType = courseware.standard

        resetAndStartSpentTimer()

        coursewareNameTextView.text = courseware.name

        fetchAndReload()

        initSpeechEngine()
    }

    open fun getSpentTime(): Long? {
        return spentTime
    }

    override fun submitEntries(entries: List<RecordingAssessment>): Observable<String> {
        return Observable.create { ob ->
            createConfirmObservable("提交自学记录", "上传后可继续练习!", "提交", "取消")
                    .flatMap {
                        // The timer stops only after the user confirms, so the spent time sent is
                        // fixed at that moment.
                        cancelSpentTimer()
                        showProgress("提交中.....")

                        val request = SpeakableTextRecordsUploadRequest()
                        request.setPath()
                        request.setSpeakableTextId(courseware.id)

                        request.setSpeakableEntries(entries)
                        // Without a cached recording, the request goes out with no audio file.
                        evaluator!!.cachedRecordFile?.let {
                            val audioFile = it
                            request.setAudioFile(audioFile)
                        }

                        // getSpentTime must be non-null here, and the Long is narrowed to Int for
                        // the request.
                        request.setSpentTime(getSpentTime()!!.toInt())

                        this.request(request)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dismissCurrentDialog()
                        settings = it
                        // settings is set first so onBackPressed can return it to the
                        // caller.
                        onBackPressed()

                        // "OK" is emitted only after a successful upload; failures emit nothing
                        // and never complete the outer observable.
                        ob.onNext("OK")
                    }, {
                        dismissCurrentDialog()
                        // Errors that CountdownTimer.isCancellation accepts just close the dialog;
                        // all others are shown.
                        if (!CountdownTimer.isCancellation(it))
                            showError(it)
                    })
        }
    }

    override fun setSpentTime(spentTime: Long?) {
        this.spentTime = spentTime
    }

    companion object {
        val resultCode = 201
    }

    override fun onBackPressed() {
        // Only a finished upload sets settings, so leaving earlier sets no result.
        if (settings != null) {
            val intent = Intent()
            intent.putExtra("speakableRecord", settings)
            setResult(resultCode, intent)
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
}
