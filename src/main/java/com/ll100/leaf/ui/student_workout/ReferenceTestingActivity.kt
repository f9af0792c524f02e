/*
 * Shows one piece of reference material (video, audio or other) inside a JavaScript bridge page,
 * counts the time the student spends on it and, once the student confirms, submits that time and
 * hands a reloaded homework paper back to the caller. onSafeCreate reads the "reference" extra,
 * starts the spent timer and creates the AudioPlayer before setupContent, which uses that player.
 * setupContent picks a panel by media type, and every panel's button leads to showSubmitConfirm.
 * The timer feeds spentTime through setSpentTime, and onTimerTick shows it.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ReferenceRecordRequest
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.ListenTextAudioPanel
import com.ll100.leaf.ui.testable.TestableReferenceSection
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.SpentTimer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_homework_do_reference)
class ReferenceTestingActivity : HomeworkBaseActivity(), SpentTimer {
	/**
	 * Does nothing until setSpentTime has supplied a value, so the label keeps its layout text
	 * before the first tick.
	 */
	override fun onTimerTick() {
		val time = spentTime ?: return
		spentTimerTextView.text = "已用时 ${DateFormatUtils.formatMinuteSecond(time)}"
	}

	val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)
	val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
	val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
	val textAudioPanel by bindView<ListenTextAudioPanel>(R.id.homework_audio_submit_layout)
	val referenceSubmitPanel by bindView<TestableReferenceSection>(R.id.homework_reference_submit_layout)
	val videoView by bindView<CommonVideoView>(R.id.reference_video_view)
	private val compositeDisposable = CompositeDisposable()

	lateinit var reference: MediaContent4
	lateinit var audioPlayer: AudioPlayer

	override var spentTimeInterval: Disposable? = null
	/**
	 * Written only through setSpentTime; showSubmitConfirm reads it with !! and sends it to the
	 * server as an Int.
	 */
	var spentTime: Long? = null
		private set

	override fun setSpentTime(spentTime: Long?) {
		this.spentTime = spentTime
	}

	private fun setupContent() {
		// audioPlayer must already be assigned here; onSafeCreate creates it on the line just
		// before calling this method.
		audioPlayer.stop()
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		// The page must finish loading before reference_page.init receives the reference object.
		// The current dialog is dismissed only on success, and any failure in either step shows
		// the error and closes the activity.
		bridgeView.loadWithTimeout()
			.flatMap {
				val options = hashMapOf<String, Any>(
					"reference" to reference
				)
				bridgeView.callJsFunction("reference_page.init", options)
			}
			.subscribe({
				dismissCurrentDialog()
			}, { e ->
				showErrorAndFinish(e)
			})

		when (reference.mediaType) {
			MediaKind.video -> {
				videoView.visibility = View.VISIBLE
				// A video reference must carry a mediaUrl, otherwise !! throws here.
				videoView.playVideo(reference.mediaUrl!!)

				referenceSubmitPanel.visibility = View.VISIBLE
				referenceSubmitPanel.remindText.text = "请仔细阅读文章和视频，阅读完成后点击右边按钮"

				referenceSubmitPanel.submitButton.setOnClickListener {
					// Disables the panel so that repeated taps do not stack confirmation dialogs.
					referenceSubmitPanel.isEnabled = false
					showSubmitConfirm()
				}
			}

			MediaKind.audio -> {
				textAudioPanel.visibility = View.VISIBLE
				referenceSubmitPanel.visibility = View.GONE

				// The submit listener is installed only inside the callback passed to bindPlayer,
				// so the control button cannot submit before that callback runs.
				textAudioPanel.bindPlayer(reference.mediaUrl, audioPlayer, bridgeView, true) {
					textAudioPanel.controlButton.setOnClickListener {
						textAudioPanel.controlButton.isEnabled = false
						showSubmitConfirm()
					}
				}
			}

			else -> {
				textAudioPanel.visibility = View.GONE
				referenceSubmitPanel.visibility = View.VISIBLE

				referenceSubmitPanel.submitButton.setOnClickListener {
					referenceSubmitPanel.isEnabled = false
					showSubmitConfirm()
				}
			}
		}
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it. Only the positive button sends the
	 * request; the negative button re-enables textAudioPanel.controlButton.
	 */
	fun showSubmitConfirm() {
		val alertBuilder = AlertDialog.Builder(this).apply {
			setCancelable(false)
			setMessage("是否提交作业？")
			setPositiveButton("确定") { _, _ ->
				mixpanel.trackEventWithProps("学生开始作业练习", reference, workathon, homework, workathon.clazz, homework.schoolbook)

				// Sends the homework id together with the seconds counted so far.
				val request = ReferenceRecordRequest().apply {
					setEndpoint()
					putHomework(homework.id)
					putSpentTime(spentTime!!.toInt())
				}

				// Records the spent time first, then reloads the homework paper; the result is handled
				// on the main thread because it updates the UI and finishes the activity.
				request(request)
					.flatMap { fetchHomeworkQuestions() }
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe({
						// Cancels the timer only after the server accepted the time, so a failed
						// submit keeps counting.
						homeworkPaper = it.homeworkPaper
						cancelSpentTimer()

						mixpanel.trackEventWithProps("学生完成作业练习", reference, workathon, homework)
						helper.postStudentHomework()

						val intent = Intent().apply {
							putExtra("homeworkPaper", homeworkPaper)
						}
						// The caller gets the fresh homeworkPaper under the "homeworkPaper" extra,
						// tagged with ReferenceActivity.resultCode.
						setResult(ReferenceActivity.resultCode, intent)
						finish()

					}, {
						// Re-enables the audio control after a failure so the student can try to
						// submit again.
						textAudioPanel.controlButton.isEnabled = true
						showError(it)
					})
			}
			setNegativeButton("取消") { _, _ -> textAudioPanel.controlButton.isEnabled = true }
		}
		this.showBuilderDialog(alertBuilder)
	}

	@Throws(AccountInvalidException::class)
	override fun onSafeCreate(savedInstanceState: Bundle?) {
		super.onSafeCreate(savedInstanceState)

		// Requires a serializable "reference" extra; the activity cannot open without it.
		reference = intent.extras!!.getSerializable("reference") as MediaContent4
		this.setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
		coursewareNameTextView.text = reference.name

		// Starts timing before the content loads, so the bridge page's loading time is counted
		// too.
		resetAndStartSpentTimer()

		audioPlayer = AudioPlayer()
		setupContent()
	}

	override fun onDestroy() {
		// Drops subscriptions and frees the player before the base class tears down the activity.
		compositeDisposable.dispose()
		audioPlayer.release()
		super.onDestroy()
	}

	override fun onPause() {
		audioPlayer.pause()
		super.onPause()
	}
}
