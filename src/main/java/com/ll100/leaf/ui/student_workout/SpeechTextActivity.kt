/*
 * Shows a read-aloud homework before its test starts. loadPage loads a MediaContent3 by courseware
 * token into courseware, speechText and speakable text. The display hooks show the subscription
 * warning and wire the detail, start and redo buttons. Start and redo both require a subscription
 * and otherwise show the reminder dialog; start opens SpeechTextTestingActivity at once, while
 * redo first asks for confirmation through RedoConfirmListener.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.MediaContent3
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor
import java.util.ArrayList
import java.util.HashMap

class SpeechTextActivity : AbstractHomeworkSpeakableActivity() {
  /**
   * Set in loadPage and read when the detail link is tapped; reading it before loadPage has run
   * throws.
   */
  internal lateinit var speechText: MediaContent3

  override fun loadPage(): Observable<String> {
    val request = SpeechTextRequest()
    request.usePathSpeechText()
    request.setToken(homework.coursewareToken)
    return request(request)
        .map({
          this.courseware = it
          speechText = it
          speakableText = it
          // The cast holds because courseware was just set to this same MediaContent3.
          scoreType = (courseware as MediaContent3).standard
          "OK"
        })
  }

  /**
   * Throws NotImplementedError on every call.
   */
  override fun getEntryView(index: Int): SpeakableController {
    throw NotImplementedError("should never invoke!")
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // A subhead of Unit 1 gives 课本朗读 - Unit 1, while a null subhead leaves just 课本朗读.
    coursewareTypeTitle.text = listOfNotNull("课本朗读", homework.coursewareSubhead).joinToString(" - ")

    showProgress("正在加载数据...")

    initSpeechEngine()
  }

  override fun refreshPage() {
    notifyRecordingProgress(currentIndex, true, account.subscribed(subject.ticketCode))
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    currentIndex = index
    notifyRecordingProgress(currentIndex, false, account.subscribed(subject.ticketCode))
    switchPanel(RecordingSpeakableView(this))
  }

  /**
   * Subscribers get no warning. Otherwise the warning is shown with an unavailable notice for the
   * subject's ticket code.
   */
  override fun onPaperReady() {
    val ticketCode = subject.ticketCode
    if (account.subscribed(ticketCode)) {
      vipWarningView.visibility = View.GONE
    } else {
      vipWarningView.visibility = View.VISIBLE
      vipWarningView.showUnavailable(account, accountState, ticketCode, this)
    }
  }

  override fun onBeforeDisplay() {
    // Each tap builds a new HomeworkDetailDialog, stores it in callback and shows it.
    headerView.detailShowTextView.setOnClickListener { v ->
      callback = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null, speechText.code)
      callback?.show()
    }
  }

  override fun onAfterDisplay() {
    textableFooterLayout.showCoursewareEstimateTime(courseware)

    textableFooterLayout.startButton.setOnClickListener {
      // Without a subscription for the homework's ticket code, the reminder is shown and the
      // handler stops before any tracking or navigation.
      if (!account.subscribed(homework.ticketCode)) {
        AccountReminderDialog(this, accountState, account, homework.ticketCode, true).show()
        return@setOnClickListener
      }

      mixpanel.trackEventWithProps("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)

      // Uses the same extras and request code 0 as RedoConfirmListener.
      startActivityForResult(intentFor<SpeechTextTestingActivity>("workathon" to workathon, "homework" to homework, "homeworkPaper" to homeworkPaper, "subject" to subject), 0)
    }

    redoSection.redoButton.setOnClickListener {
      // Redo checks the subject's ticket code and then asks for confirmation; only the positive
      // button starts the test.
      if (!account.subscribed(subject.ticketCode)) {
        AccountReminderDialog(this, accountState, account, subject.ticketCode, true).show()
        return@setOnClickListener
      }

      val builder = AlertDialog.Builder(this)
      // The dialog can't be dismissed, so the student must pick redo or cancel, and cancel does
      // nothing.
      builder.setCancelable(false)
      builder.setTitle("作业重做")
      builder.setMessage("在截止时间前您可以重做该做业")
      builder.setPositiveButton("重做", RedoConfirmListener(this))
      builder.setNegativeButton("取消") { _, _ -> }
      showBuilderDialog(builder)
    }
  }

  /**
   * Publishes empty position data before the base finish runs.
   */
  override fun finishSpeaking() {
    publishPositionsChanged(HashMap(), ArrayList(), account.subscribed(subject.ticketCode))
    super.finishSpeaking()
  }

}
