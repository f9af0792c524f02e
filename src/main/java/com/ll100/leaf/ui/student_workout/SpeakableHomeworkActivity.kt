/*
 * Base activity for doing a speaking homework. onSafeCreate reads the homework, assignment,
 * subject and optional paper from the intent and starts the spent-time timer. loadContent starts
 * the engine, loads the page, and through checkSubscription loads bridge data, creates a
 * RecordSession and installs the idle panel. submitEntries confirms with the user, stops the
 * timer, uploads the entries with the spent time and any cached recording, keeps the returned
 * record and refetches the paper. After that upload, resetSpeakable reloads the bridge with the
 * saved entries, and the finished dialog is shown.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.StudentHomeworkPaperRequest
import com.ll100.leaf.client.StudentHomeworkSpeakableRecordsRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.IdleSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.SpentTimer
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import timber.log.Timber

@ContentLayout(R.layout.activity_homework_speakable_text)
abstract class SpeakableHomeworkActivity : AbstractSpeakableActivity(), HomeworkPaperProvider, SpentTimer {
    lateinit var homework: CoursewareDetail
    lateinit var workathon: Assignment
    override var homeworkPaper: HomeworkPaperStatistic? = null
    lateinit var speakableRecord3: SpeakableRecord
    lateinit var helper: WorkoutRecordGuard
    val spentTimerTextView by bindView<TextView>(R.id.spent_timer_text)
    lateinit var panelView: IdleSpeakableView

    lateinit var subject: Subject2
    val coursewareNameTextView by bindView<TextView>(R.id.courseware_name_text)
    lateinit var scoreType: RankMode

    /**
     * Reads the lateinit scoreType, so it throws if read before scoreType is assigned.
     */
    override val scoreConfig: RankMode
        get() = scoreType

    /**
     * Always emits false.
     */
    override fun observeRecording(): Observable<Boolean>
        = Observable.just(false)

    override var spentTimeInterval: Disposable? = null

    /**
     * Written only through setSpentTime. It is read by onTimerTick and by submitEntries, which
     * unwraps it with !!.
     */
    var spentTime: Long? = null
        private set

    override fun setSpentTime(spentTime: Long?) {
        this.spentTime = spentTime
    }

    /**
     * Replaces the current panel with a fresh idle view and keeps it in panelView.
     */
    override fun finishSpeaking() {
        panelView = IdleSpeakableView(this)

        switchPanel(panelView)
    }

    override val layout by bindView<RelativeLayout>(R.id.homework_repeat_text_monitor_container)
    override val jsBridgeView by bindView<JsBridgeView>(R.id.homework_repeat_text_webview)

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        showProgress("正在载入内容...")
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        account = getCurrentAccount()

        homeworkPaper = intent.getSerializableExtra("homeworkPaper") as? HomeworkPaperStatistic
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        workathon = intent.getSerializableExtra("workathon") as Assignment
        schoolbook = homework.schoolbook
        subject = intent.getSerializableExtra("subject") as Subject2

        helper = WorkoutRecordGuard(this)

        // The timer started here keeps running until submitEntries cancels it.
        resetAndStartSpentTimer()

        testing = true

        coursewareNameTextView.text = homework.coursewareName

        Timber.d("Homework: %s", homework.id)
    }

    /**
     * Does nothing until the timer has reported a time. It then shows the time as minutes and
     * seconds.
     */
    override fun onTimerTick() {
        val spentTime = this.spentTime ?: return
        spentTimerTextView.text = "已用时 "+DateFormatUtils.formatMinuteSecond(spentTime)
    }

    /**
     * Any failure while loading the page or in the follow-up check shows the error and finishes
     * the activity.
     */
    protected open fun loadContent() {
        startEngine(true)

        loadPage()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                checkSubscription()
            }, { throwable -> showErrorAndFinish(throwable) })

    }

    fun fetchHomeworkPaper(): Observable<HomeworkPaperLink> {
        val request = StudentHomeworkPaperRequest()
        request.setPath()
        request.setHomework(homework.id)

        return request(request)
    }

    /**
     * Needs speakableRecord3, so it is valid only after a successful submission.
     */
    fun resetSpeakable() {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        loadBridgeData(speakableRecord3.entries, account.subscribed(subject.ticketCode)).subscribe({
            switchPanel(AudioEvaluatorPanel(this))
            dismissCurrentDialog()
        }, {
            throwable -> showErrorAndFinish(throwable)
        })
    }

    /**
     * Emits "OK" only after the upload, the paper fetch and the cleanup all succeed. A
     * cancellation from the confirm dialog is swallowed silently, and other errors are shown.
     * Errors are never passed to the returned observable.
     */
    override fun submitEntries(entries: List<RecordingAssessment>): Observable<String> {
        return Observable.create<String> {
            createConfirmObservable("提交作业", "上传后无法再次修改!", "提交", "取消").flatMap {
                cancelSpentTimer()

                val request = StudentHomeworkSpeakableRecordsRequest()
                request.setPath()
                request.setHomework(homework.id)
                request.setSpeakableEntries(entries)
                // Throws if the timer never reported a spent time.
                request.setSpentTime(spentTime!!.toInt())
                // The raw recording is attached only when the evaluator has cached one.
                val wavFile = evaluator!!.cachedRecordFile
                if (wavFile != null) {
                    request.setRawAudioFile(wavFile)
                }
                request(request)
            }.flatMap {
                // Stored before the paper fetch because resetSpeakable and the finished dialog
                // both read it.
                speakableRecord3 = it
                fetchHomeworkPaper()
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ data ->
                homeworkPaper = data.homeworkPaper

                // 删除无用的wav文件
                val wavFile = evaluator!!.cachedRecordFile
                // The local recording is removed only once the upload has succeeded.
                if (wavFile != null) {
                    FileUtils.deleteFileByPath(wavFile.absolutePath)
                }

                mixpanel.trackEventWithProps("学生完成作业练习", homework, speakableRecord3, workathon, homework)

                dismissCurrentDialog()
                helper.postStudentHomework()
                resetSpeakable()

                showFinishedDialog(speakableRecord3, entries)
                it.onNext("OK")
            }, { throwable ->
                if (!CountdownTimer.isCancellation(throwable)) {
                    showError(throwable)
                }
            }
            )
        }
    }

    /**
     * Unsubscribed accounts get a reminder action that finishes the activity and opens the account
     * reminder. The same subscription check decides whether a graded score is shown. Closing the
     * dialog returns the record under SPEAKABLE_RESULT_CODE and finishes.
     */
    private fun showFinishedDialog(record: SpeakableRecord, entries: List<RecordingAssessment>) {
        var reminderAction: (() -> Unit)? = null
        val ticketCode = subject.ticketCode
        if (!account.subscribed(ticketCode)) {
            reminderAction = {
                finish()
                AccountReminderDialog(this, accountState, account, ticketCode).show()
            }
        }
        SpeakableFinishedDialog(this).showResult(record, courseware, reminderAction, entries, account.subscribed(subject.ticketCode), scoreType) {
            val data = Intent()
            data.putExtra("speakableRecord", record)
            setResult(AbstractHomeworkSpeakableActivity.SPEAKABLE_RESULT_CODE, data)
            finish()
        }
    }

    /**
     * Loads the bridge with no entries. It then creates a RecordSession sized by itemCount() in
     * the account's recording directory and switches to the idle panel.
     */
    private fun checkSubscription() {
        loadBridgeData(ArrayList(), account.subscribed(subject.ticketCode)).subscribe({
            evaluator = RecordSession(itemCount(), accountState.recordingDir)
            dismissCurrentDialog()

            finishSpeaking()
        }, { throwable -> showErrorAndFinish(throwable) })
    }
}
