/*
 * Header view for a teacher's test-paper study screen that inflates its own layout and fills its
 * text views from courseware, schoolbook, type and graded answer data. Callers push data in
 * through the show methods after construction, in any order. The result row is set visible only by
 * showResult, once there is an answer sheet to grade.
 */
package com.ll100.leaf.ui.teacher_study

import kotterknife.bindView
import android.content.Context
import androidx.percentlayout.widget.PercentRelativeLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.AccuracyFormatter

class StudyTestPaperHeader(context: Context, attrs: AttributeSet): PercentRelativeLayout(context, attrs) {
  val coursewareTextView: TextView by bindView(R.id.study_text_courseware)
  val seriesTextView: TextView by bindView(R.id.study_textable_series)
  val volumeTextView: TextView by bindView(R.id.study_schoolbook_volume)
  val typeTextView: TextView by bindView(R.id.homework_speakable_textbook)
  val answerButton: Button by bindView(R.id.teacher_study_answer_button)
  val resultLinearLayout: LinearLayout by bindView(R.id.homework_test_paper_result_layout)
  val resultTagTextView: TextView by bindView(R.id.homework_test_paper_result_tag)
  val resultValueTextView: TextView by bindView(R.id.homework_test_paper_result_value)

  /**
   * Inflating into this attaches the layout's children to the header itself, so the bindView
   * lookups, which resolve on first access, can find them by id.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.teacher_study_test_paper_header, this)
  }

  fun showCourseware(courseware: Courseware) {
    coursewareTextView.text = courseware.name
  }

  fun showSchoolbook(schoolbook: Schoolbook) {
    seriesTextView.text = schoolbook.series
    volumeTextView.text = schoolbook.volumeName
  }

  /**
   * The paper's standard is used both to turn the sheet's accuracy into a grade and to format that
   * grade, so the tag label and the value text follow the same scheme.
   */
  fun showResult(answerSheet: AnswerSheet, testPaper: TestPaper) {
    val standard = testPaper.standard
    var result = AccuracyFormatter.toGrade(answerSheet.accuracy, standard)
    resultTagTextView.setText(standard.label())
    resultValueTextView.text = AccuracyFormatter.buildScoreText(standard, result)
    // Visibility is set only after both text views are filled, so the row never shows a stale or
    // empty score.
    resultLinearLayout.visibility = View.VISIBLE
  }

  fun showType(type: String) {
    typeTextView.text = type
  }
}
