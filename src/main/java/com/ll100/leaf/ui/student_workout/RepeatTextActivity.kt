/*
 * Entry page for a repeat-after-text homework. loadPage fetches the courseware through
 * RepeatTextRequest2 and stores the result as repeatText, courseware and speakableText.
 * getEntryView wraps each MediaClip in a PlaybackController that shares the activity's
 * audioPlayer. The display hooks wire the start, redo and detail buttons. Starting or redoing
 * requires a subscription to the matching ticket code and opens RepeatTextTestingActivity with
 * request code 0.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.RepeatTextRequest2
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class RepeatTextActivity : AbstractHomeworkSpeakableActivity() {

	lateinit var repeatText: MediaElement

	/**
	 * Emits "OK" only as a completion signal; the real result is the three properties and the
	 * scoreType taken from courseware.standard.
	 */
	override fun loadPage(): Observable<String> {
		val request = RepeatTextRequest2().apply {
			setPath()
			setToken(homework.coursewareToken)
		}

		return request(request).map {
			this@RepeatTextActivity.repeatText = it
			this@RepeatTextActivity.courseware = it
			this@RepeatTextActivity.speakableText = it

			scoreType = courseware.standard
			"OK"
		}
	}

	/**
	 * Every entry in speakableItems must be a MediaClip or the cast throws. A playback error
	 * closes the activity, while a progress error only shows a message. pendingCancel is replaced
	 * so that a later cancel pauses this controller.
	 */
	override fun getEntryView(index: Int): SpeakableController {
		val element = speakableItems[index] as MediaClip
		val controller = PlaybackController(element, audioPlayer);

		controller.playingStream().subscribe({}, {
			this.showErrorAndFinish(it)
		})

		controller.progressStream().subscribe({}, {
			this.showError(it)
		}, {})

		pendingCancel = { controller.pause() }
		notifyRecordingProgress(index, false, account.subscribed(subject.ticketCode))
		return controller
	}

	@Throws(AccountInvalidException::class)
	override fun onSafeCreate(savedInstanceState: Bundle?) {
		super.onSafeCreate(savedInstanceState)
		// listOfNotNull drops a null subhead, giving "课本跟读" alone; a subhead "A" gives "课本跟读 - A".
		coursewareTypeTitle.text = listOfNotNull("课本跟读", homework.coursewareSubhead).joinToString(" - ")

		showProgress("正在加载数据...")

		initSpeechEngine()
	}

	override fun refreshPage() {
		notifyRecordingProgress(currentIndex, true, account.subscribed(subject.ticketCode))
	}

	/**
	 * With seek true the shared player jumps to the clip's start time; currentIndex changes either
	 * way.
	 */
	override fun setItemPlayed(index: Int, seek: Boolean) {
		if (seek) {
			val element = speakableItems[index] as MediaClip
			audioPlayer.seekToSeconds(element.time)
		}
		currentIndex = index
	}

	override fun onPaperReady() {
		val ticketCode = subject.ticketCode
		// Non-subscribers see the warning view explaining why the content is unavailable.
		if (account.subscribed(ticketCode)) {
			vipWarningView.visibility = View.GONE
		} else {
			vipWarningView.visibility = View.VISIBLE
			vipWarningView.showUnavailable(account, accountState, ticketCode, this)
		}
	}

	override fun onBeforeDisplay() {
		headerView.detailShowTextView.setOnClickListener {
			// Reads repeatText, so it relies on loadPage having finished first.
			callback = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null, repeatText.code)
			callback?.show()
		}
	}

	override fun onAfterDisplay() {
		textableFooterLayout.showCoursewareEstimateTime(courseware)
		textableFooterLayout.startButton.setOnClickListener {
			// The start button checks homework.ticketCode, whereas the redo button checks
			// subject.ticketCode.
			if (!account.subscribed(homework.ticketCode)) {
				AccountReminderDialog(this, accountState, account, homework.ticketCode, true).show()
			} else {
				mixpanel.trackEventWithProps("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)

				startActivityForResult(intentFor<RepeatTextTestingActivity>(
					"workathon" to workathon,
					"homework" to homework,
					"homeworkPaper" to homeworkPaper,
					"subject" to subject
				), 0)
			}
		}

		redoSection.redoButton.setOnClickListener {
			if (!account.subscribed(subject.ticketCode)) {
				AccountReminderDialog(this, accountState, account, subject.ticketCode, true).show()
				return@setOnClickListener
			}

			AlertDialog.Builder(this).apply {
				setCancelable(false)
				setTitle("作业重做")
				setMessage("在截止时间前您可以重做该做业")
				// Starts the testing activity with the same extras as the start button.
				setPositiveButton("重做", RedoDialogListener(this@RepeatTextActivity))
				setNegativeButton("取消") { _, _ -> }
			}.also {
				showBuilderDialog(it)
			}
		}
	}

	override fun finishSpeaking() {
		// Clears the highlighted positions with an empty map and list before the base class
		// finishes speaking.
		publishPositionsChanged(hashMapOf(), arrayListOf(), account.subscribed(subject.ticketCode))
		super.finishSpeaking()
	}

	/**
	 * Holds the base activity type, so it reads workathon, homework, homeworkPaper and subject
	 * from it at click time. It ignores the dialog and the button index it receives.
	 */
	class RedoDialogListener (private val activity: AbstractHomeworkSpeakableActivity): DialogInterface.OnClickListener {
		override fun onClick(p0: DialogInterface?, p1: Int) {
			activity.mixpanel.trackEventWithProps("学生开始作业练习", activity.homework, activity.workathon, activity.homework.schoolbook, activity.workathon.clazz)

			activity.startActivityForResult(activity.intentFor<RepeatTextTestingActivity>(
				"workathon" to activity.workathon,
				"homework" to activity.homework,
				"homeworkPaper" to activity.homeworkPaper,
				"subject" to activity.subject
			), 0)
		}
	}
}
