/*
 * A header for a studied or tested courseware that inflates study_speakable_header into itself and
 * binds its child views by id. A caller picks one show method for the data it has: an estimate, a
 * homework paper statistic, an AnswerRecord or an AnswerRecord2 head. Each show method fills the
 * spent-time and finished-time labels and may reveal the result block. The grade comes from
 * AccuracyFormatter.toGrade with the accuracy and RankMode, and buildScoreText turns it into text.
 * The SpentTimer implementation only stores spentTime, and its tick does nothing.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.AnswerRecord2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.SpentTimer
import io.reactivex.disposables.Disposable
import kotterknife.bindView

class StudyTestableHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SpentTimer {
  /**
   * bindView looks each view up lazily on first access, so these fields work only after the init
   * block has inflated the layout.
   */
  val detailTextView by bindView<TextView>(R.id.homework_test_paper_header_show_detail)
  val resultLinearLayout by bindView<LinearLayout>(R.id.homework_test_paper_result_layout)
  val resultValueTextView by bindView<TextView>(R.id.homework_test_paper_result_value)
  val resultTagTextView by bindView<TextView>(R.id.homework_test_paper_result_tag)
  val estimateTimeTextView by bindView<TextView>(R.id.homework_test_paper_header_deadline_at)
  val finishedAtTextView by bindView<TextView>(R.id.homework_test_paper_header_finished_time)
  val spentTimeTextView by bindView<TextView>(R.id.homework_test_paper_header_spent_time)
  /**
   * Holds the timer subscription that the SpentTimer default methods start and cancel.
   */
  override var spentTimeInterval: Disposable? = null
  /**
   * Written only by setSpentTime and showSpeakableRecordHead; outside code can only read it.
   */
  var spentTime: Long? = null
    private set

  init {
    LayoutInflater.from(context).inflate(R.layout.study_speakable_header, this)
  }

  fun showEstimateTime(courseware: Courseware) {
    // estimateTime is widened to Long and formatted as minutes and seconds.
    estimateTimeTextView.text = "预估时间: ${DateFormatUtils.formatMinuteSecond(courseware.estimateTime.toLong())}"
  }

  fun showHomeworkPaper(
    homeworkPaper: HomeworkPaperStatistic?,
    speakableRecord: SpeakableRecord?,
    coursewareStandard: RankMode
  ) {
    // Homework mode hides the detail link and the estimate label; the estimate is hidden further
    // down.
    detailTextView.visibility = View.GONE
    if (homeworkPaper != null) {
      // A paper that has no finishedAt yet shows the not-finished placeholder in place of a date.
      finishedAtTextView.text =
        "完成时间: ${homeworkPaper.finishedAt?.let { DateFormatUtils.formatDateChina(it, DateFormatUtils.dateTimePattern) } ?: "尚未完成"}"
      spentTimeTextView.text = "所用时间: ${DateFormatUtils.formatMinuteSecond(homeworkPaper.spentTime)}"
    } else {
      finishedAtTextView.text = "完成时间: 尚未完成"
      spentTimeTextView.text = "所用时间: 尚未完成"
    }
    estimateTimeTextView.visibility = View.GONE
    showSpeakableRecord(speakableRecord, coursewareStandard)
  }

  fun showSpeakableRecord(speakableRecord: SpeakableRecord?, coursewareStandard: RankMode) {
    // A null record leaves the result block's visibility unchanged, so a block revealed by an
    // earlier call stays visible.
    if (speakableRecord != null) {
      with(
        AccuracyFormatter.toGrade(
          speakableRecord.accuracy,
          coursewareStandard
        )
      ) {
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = AccuracyFormatter.buildScoreText(coursewareStandard, this)
      }
      resultLinearLayout.visibility = View.VISIBLE
    }

  }

  /**
   * Unlike showUnfinished, this leaves the result block's visibility as it was.
   */
  fun showUnrecorded() {
    spentTimeTextView.text = "所用时间: 未记录"
    finishedAtTextView.text = "完成时间: 未记录"
  }

  fun showUnfinished() {
    spentTimeTextView.text = "所用时间: 尚未完成"
    finishedAtTextView.text = "完成时间: 尚未完成"
    resultLinearLayout.visibility = View.GONE
  }

  fun showAnswerSheetHead(answerSheetHead: AnswerRecord, coursewareStandard: RankMode) {
    // A null spentTime shows the not-recorded placeholder in place of a duration.
    spentTimeTextView.text = "所用时间: ${answerSheetHead.spentTime?.let { DateFormatUtils.formatMinuteSecond(it) } ?: "未记录"}"
    finishedAtTextView.text = "完成时间: ${
      DateFormatUtils.formatDate(
        answerSheetHead.submittedAt!!,
        DateFormatUtils.chineseDatePattern
      )
    }"
    with(
      AccuracyFormatter.toGrade(
        answerSheetHead.accuracy,
        coursewareStandard
      )
    ) {
      // Inside with, this is the grade, which goes to buildScoreText; the views are reached
      // through the header's own this.
      this@StudyTestableHeader.resultTagTextView.text = coursewareStandard.label()
      this@StudyTestableHeader.resultValueTextView.text = AccuracyFormatter.buildScoreText(coursewareStandard, this)

    }
    this@StudyTestableHeader.resultLinearLayout.visibility = View.VISIBLE
  }

  fun showSpeakableRecordHead(speakableRecordHead: AnswerRecord2, coursewareStandard: RankMode) {
    spentTimeTextView.text = "所用时间: ${speakableRecordHead.spentTime?.let { DateFormatUtils.formatMinuteSecond(it) } ?: "未记录"}"
    // This uses formatDateChina with dateTimePattern, while showAnswerSheetHead uses formatDate
    // with chineseDatePattern.
    finishedAtTextView.text = "完成时间: ${
      DateFormatUtils.formatDateChina(
        speakableRecordHead.createdAt,
        DateFormatUtils.dateTimePattern
      )
    }"
    with(
      AccuracyFormatter.toGrade(
        speakableRecordHead.accuracy,
        coursewareStandard
      )
    ) {
      this@StudyTestableHeader.resultTagTextView.text = coursewareStandard.label()
      this@StudyTestableHeader.resultValueTextView.text = AccuracyFormatter.buildScoreText(coursewareStandard, this)

    }
    this@StudyTestableHeader.resultLinearLayout.visibility = View.VISIBLE
    // The record's spentTime is kept on the header so that readers of spentTime see it; null stays
    // null.
    this@StudyTestableHeader.spentTime = speakableRecordHead.spentTime
    resultLinearLayout.visibility = View.VISIBLE
  }

  override fun resetAndStartSpentTimer(interval: Int, function: (() -> Unit)?) {
    super.resetAndStartSpentTimer(interval, function)
  }

  override fun setSpentTime(spentTime: Long?) {
    this.spentTime = spentTime
  }

  /**
   * A tick changes nothing, so the spent-time label does not update while the timer runs.
   */
  override fun onTimerTick() {

  }

  override fun cancelSpentTimer() = super.cancelSpentTimer()

}
