/*
 * Audio control header for a chapter that shows the unit title, schoolbook series and volume, a
 * type label and a circular progress ring beside a play-control button. Playback code switches the
 * button icon with the show methods while audio runs, feeds the ring through updateProgress, and
 * calls resetProgress to return to the start icon and an empty ring.
 */
package com.ll100.leaf.ui.teacher_study

import kotterknife.bindView
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Chapter
import com.mikhaellopez.circularprogressbar.CircularProgressBar

class StudyTextableHeader(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
  val controlButton: ImageButton by bindView(R.id.study_textable_control)
  val titleTextView: TextView by bindView(R.id.study_textable_title)
  val progressBar: CircularProgressBar by bindView(R.id.study_textable_progress)
  val seriesTextView: TextView by bindView(R.id.study_textable_series)
  val volumeTextView: TextView by bindView(R.id.study_schoolbook_volume)
  val typeTextView: TextView by bindView(R.id.study_textable_type)
  val controlLayout: FrameLayout by bindView(R.id.study_textable_control_layout)

  init {
    LayoutInflater.from(context).inflate(R.layout.teacher_courseware_audio_control_panel, this)
    // Resetting right after inflation means a new header always starts at zero progress with the
    // start icon.
    resetProgress()
  }

  fun showUnitTitle(unitText: Chapter) {
    titleTextView.text = unitText.name
  }

  fun resetProgress() {
    progressBar.progress = 0f
    controlButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun showResumeIcon() {
    controlButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showPauseIcon() {
    controlButton.setImageResource(R.drawable.audio_pause_simple)
  }

  /**
   * Both arguments must be non-null or the double-bang operators throw; the ring value is duration
   * divided by progress, times 100, so duration 30.0 and progress 60.0 give 0.5 and a value of 50,
   * while a progress of zero gives Infinity, which toInt turns into Int.MAX_VALUE.
   */
  fun updateProgress(duration: Double?, progress: Double?) {
    val time = duration!! / progress!!
    // percentage is truncated to a whole number before being passed on
    progressBar.progress = (100.0 * time).toInt().toFloat()
  }

  fun showSchoolbook(schoolbook: Schoolbook) {
    volumeTextView.text = schoolbook.volumeName
    seriesTextView.text = schoolbook.series
  }

  fun showType(type: String) {
    typeTextView.text = type
  }
}
