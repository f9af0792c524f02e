/*
 * Shows a waiting countdown before a spoken answer, then moves to the recording page. applyTheme
 * puts the panel into its waiting state and counts down the question's waitingTime. The countdown
 * finishing or the "开始答题" button then calls showRecordingPage. The countdown subscription goes
 * into disposeBag, and onPause restores the dimmed control button and hides the start button.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.CountdownTimer
import io.reactivex.functions.Action
import java.math.BigDecimal

class CountdownRecordPage(private var entry: PaperItem, val question: Question) : SpeakablePanelController() {

  override fun applyTheme(controller: TestablePageFragment) {
    super.applyTheme(controller)
    controller.soundPlayer.stop()

    panel.setPromptText("请准备答题")
    panel.evaluatorControlButton.alpha = 0.5f
    panel.showButton(panel.evaluatorRightButton, "开始答题")
    panel.buttonTag = QuestionSpeakablePanel.ButtonState.waiting

    // A missing waitingTime becomes zero seconds, and the same value goes to showPreparing as the
    // total.
    val seconds = question.waitingTime ?: BigDecimal.ZERO;
    CountdownTimer.startCountdown(seconds.toDouble())
      .subscribe({ count -> panel.showPreparing(count, seconds) }, CountdownErrorHandler, Action {
        panel.buttonTag = QuestionSpeakablePanel.ButtonState.record
        controller.showRecordingPage(question)
      })
      .addToComposite(disposeBag)
    controller.dispatchEntryEvent(entry)

    panel.evaluatorRightButton.setOnClickListener { enterRecordingMode(controller) }
  }

  override fun onPause(controller: TestablePageFragment) {
    super.onPause(controller)
    panel.evaluatorControlButton.alpha = 1f
    panel.evaluatorRightButton.visibility = View.GONE
  }

  /**
   * Lets the user skip the remaining wait, setting the same record state that the countdown's
   * completion sets.
   */
  private fun enterRecordingMode(controller: TestablePageFragment) {
    panel.evaluatorRightButton.visibility = View.GONE

    panel.buttonTag = QuestionSpeakablePanel.ButtonState.record
    controller.showRecordingPage(question)
  }
}
