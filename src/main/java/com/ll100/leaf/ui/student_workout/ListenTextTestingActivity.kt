/*
 * Activity for a listen-text homework item: it reads the MediaContent from the launching intent,
 * starts a spent-time timer, and loads the item's HTML into a JS bridge page. A blank media URL
 * shows a plain submit panel; otherwise the audio panel binds the player, and its control button
 * submits once bindPlayer's callback has run. A submit sends a ListenTextRecordRequest, then
 * fetches the homework questions, passes the new homeworkPaper back through setResult and
 * finishes. If the submit fails, the user can retry it or restart playback.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ListenTextRecordRequest
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.PaperStatus
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.ListenTextAudioPanel
import com.ll100.leaf.ui.testable.TestableReferenceSection
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.SpentTimer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_homework_listentext)
class ListenTextTestingActivity : HomeworkBaseActivity(), SpentTimer {
    /**
     * Holds the SpentTimer interval subscription so that cancelSpentTimer can stop it.
     */
    override var spentTimeInterval: Disposable? = null
    /**
     * Written only through setSpentTime; while it is null, onTimerTick leaves the label alone and
     * a submit sends 0.
     */
    var spentTime: Long? = null
        private set
    lateinit var listenText: MediaContent
    lateinit var audioPlayer: AudioPlayer
    /**
     * Assigned from the submit response before the questions are fetched again.
     */
    lateinit var submitResponse: PaperStatus

    val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)
    val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val textAudioPanel: ListenTextAudioPanel by bindView(R.id.homework_audio_submit_layout)
    val referenceSubmitPanel: TestableReferenceSection by bindView(R.id.homework_reference_submit_layout)

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        val intent = intent
        // Throws if the launching intent lacks extras or the "listenText" entry is not a
        // MediaContent.
        listenText = intent.extras!!.getSerializable("listenText") as MediaContent

        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        coursewareNameTextView.text = listenText.name
        // The timer starts at creation, so the time spent includes page loading and playback.
        resetAndStartSpentTimer()

        audioPlayer = AudioPlayer()

        initPlayback()
    }

    private fun initPlayback() {
        // The screen stays on for the whole activity, not only while audio plays.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val mediaUrl = listenText.mediaUrl
        // Without media there is nothing to play, so the reference panel submits at once; its
        // button disables itself on click to block a second submit while one is in flight.
        if (mediaUrl.isNullOrBlank()) {
            textAudioPanel.visibility = View.GONE
            referenceSubmitPanel.visibility = View.VISIBLE
            referenceSubmitPanel.submitButton.isEnabled = true
            referenceSubmitPanel.submitButton.setOnClickListener {
                referenceSubmitPanel.submitButton.isEnabled = false
                submitAnswers()
            }
        } else {
            referenceSubmitPanel.visibility = View.GONE
            textAudioPanel.visibility = View.VISIBLE
            textAudioPanel.controlButton.isEnabled = true
            // The submit listener is attached only inside bindPlayer's callback, so the control
            // button cannot submit before that callback fires.
            textAudioPanel.bindPlayer(mediaUrl, audioPlayer, bridgeView, true) {
                textAudioPanel.controlButton.setOnClickListener {
                    textAudioPanel.controlButton.isEnabled = false
                    submitAnswers()
                }
            }
        }
        // Runs on every initPlayback, including the one after a declined retry, so the bridge page
        // is loaded again each time.
        initBridgePage(false)
    }

    override fun onDestroy() {
        // The player is released before the superclass teardown.
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    override fun setSpentTime(spentTime: Long?) {
        this.spentTime = spentTime
    }

    override fun onTimerTick() {
        if (spentTime == null) {
            return
        }

        // The total spent time is formatted as minutes and seconds after the "time used" prefix.
        spentTimerTextView.text = "已用时 " + DateFormatUtils.formatMinuteSecond(spentTime!!)
    }

    private fun initBridgePage(seekable: Boolean?) {
        // The page must finish loading, within the timeout, before the JS init call gets the
        // content HTML; success dismisses the current dialog, and any error shows a message and
        // finishes the activity.
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJsFunction(
                "unit_text_page.init",
                mapOf(
                    "content_html" to listenText.contentHtml,
                    "seekable" to seekable!!
                )
            )
        }.subscribe({
            dismissCurrentDialog()
        }, { error ->
            showErrorAndFinish(error)
        })
    }

    private fun submitAnswers() {
        this.showProgress("提交中, 请稍后....")
        val w = ListenTextRecordRequest()
        w.setEndpoint()
        w.putHomework(homework.id)
        // A null spentTime is sent as 0, and the Long is cut down to Int.
        w.putSpentTime(spentTime?.toInt() ?: 0)
        w.putFinished(true)
        // The played time reported is the player's duration.
        w.putPlayedTime(audioPlayer.duration)

        // The record request and the question fetch run in sequence, and observeOn moves the
        // result to the main thread before any view or activity state is touched.
        request(w)
            .flatMap { response ->
                submitResponse = response
                fetchHomeworkQuestions()
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ q2 ->
                this.dismissCurrentDialog()
                homeworkPaper = q2.homeworkPaper
                // The timer is stopped only after a successful submit, so a failed attempt keeps
                // counting.
                cancelSpentTimer()

                mixpanel.trackEventWithProps("学生完成作业练习", listenText, workathon, homework)
                helper.postStudentHomework()
                val intent = Intent()
                intent.putExtra("homeworkPaper", homeworkPaper)
                // The result code is ListenTextActivity.requestCode, and the intent carries the
                // refreshed homeworkPaper.
                setResult(ListenTextActivity.requestCode, intent)
                finish()
            }, { error ->
                this.dismissCurrentDialog()
                val errorMessage = errorMessageOf(error)
                // Confirming calls submitAnswers again; declining runs initPlayback, which enables
                // the buttons again and reloads the bridge page.
                this.createConfirmObservable("作业提交失败", "$errorMessage\n是否要重新提交?", "重新提交", "放弃")
                    .subscribe({
                        submitAnswers()
                    }, {
                        initPlayback()
                    })
            })
    }
}
