/*
 * Score panel state. It reads the current item's score from the host's evaluator, then picks a
 * feedback message and progress drawable by threshold. The right and control buttons advance to
 * the next item, or open the record panel on the last item. The left button asks for a retry only
 * when the host reports the item recordable. The class is open so subclasses can replace
 * showScoreFeedback.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import java.util.Locale

open class ScoredSpeakableView(context: Context) : EvaluatorPanel(context) {
  internal var badDrawable: Drawable? = null
  internal var sosoDrawable: Drawable? = null
  internal var badLine: Double? = 60.0
  internal var sosoLine: Double? = 70.0

  init {
    badDrawable = ContextCompat.getDrawable(this.context, R.drawable.repeat_text_monitor_progress_bad)
    sosoDrawable = ContextCompat.getDrawable(this.context, R.drawable.repeat_text_monitor_progress_poor)
  }

  /**
   * Bands are checked in order: below badLine is bad, below sosoLine is soso, below 90 is good,
   * otherwise excellent. For example, 65 gets the soso message and drawable. The two top bands
   * leave the progress drawable as it was.
   */
  protected open fun showScoreFeedback(score: Double, viewModel: SpeakableHost) {
    if (score < badLine!!) {
      evaluatorPrompt.text = "此句跟读不合格, 请重新跟读! ${formatScore(score, viewModel)}"
      evaluatorProgress.progressDrawable = badDrawable
    } else if (score < sosoLine!!) {
      evaluatorPrompt.text = "读的马马虎虎, 建议重新跟读! ${formatScore(score, viewModel)}"
      evaluatorProgress.progressDrawable = sosoDrawable
    } else if (score < 90) {
      evaluatorPrompt.text = "读得不错, 再接再厉! ${formatScore(score, viewModel)}"
    } else {
      evaluatorPrompt.text = "读得太棒了! ${formatScore(score, viewModel)}"
    }
  }

  override fun setup(viewModel: SpeakableHost) {
    super.setup(viewModel)

    updateCount(viewModel)
    evaluatorProgress.progress = 100
    evaluatorControlButton.setImageResource(R.drawable.repeat_text_monitor_next_selector)

    val index = viewModel.currentIndex
    evaluatorCount.text = "" + (index + 1) + "/" + viewModel.itemCount()

    val evaluator = viewModel.evaluator!!
    val itemScore = evaluator.getItemScore(index)
    // The score is rounded to one decimal with a dot separator before the thresholds see it, so
    // 59.96 becomes 60.0 and falls in the soso band rather than bad.
    val score = String.format(Locale.US, "%.1f", itemScore)
    showScoreFeedback(score.removeSuffix(".0").toDouble(), viewModel)

    if (viewModel.hasNext()!!) {
      showText(evaluatorRightButton, "开始下一句")
    } else {
      showText(evaluatorRightButton, "预览成绩")
    }
    bindClickPair(evaluatorRightButton, evaluatorControlButton) {
      if (viewModel.hasNext()!!) {
        viewModel.setItemPlayed(index + 1, false)
      } else {
        viewModel.showRecordPanel()
      }
    }

    showText(evaluatorLeftButton, "重读本句")
    subscribeClick(evaluatorLeftButton) {
      if (viewModel.isRecordable()) {
        viewModel.showRetryPanel()
      }
    }
  }

}
