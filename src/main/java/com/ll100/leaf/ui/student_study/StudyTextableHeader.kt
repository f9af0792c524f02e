/*
 * Audio control panel header that inflates its layout and resets the play control on construction.
 * Callers then set the chapter title, schoolbook names, the start/pause/resume icon and the
 * circular progress.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Chapter
import com.mikhaellopez.circularprogressbar.CircularProgressBar

class StudyTextableHeader(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {

    fun setUnitTitle(unitText: Chapter) {
        titleTextView.text = unitText.name
    }

    fun resetControls() {
        // Returns the panel to its initial state, with empty progress and the start icon.
        progressBar.progress = 0F
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showResumeControl() {
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPauseControl() {
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    // Shows value / total as a whole percentage
    fun setProgressPercent(value: Double?, total: Double?) {
        // Both arguments must be non-null or !! throws. The ratio is truncated, not rounded: 3.0
        // of 8.0 gives 37.5 and becomes 37. A total of 0.0 gives NaN or Infinity, which toInt
        // turns into 0 or an Int limit.
        this.progressBar.progress = (value!!/total!!*100).toInt().toFloat()
    }

    fun showSchoolbook(schoolbook: Schoolbook) {
        textbookTextView.text = schoolbook.volumeName
        this.seriesTextView.setText(schoolbook.series)
    }

    val controlButton by bindView<ImageButton>(R.id.study_textable_control)
    val titleTextView by bindView<TextView>(R.id.study_textable_title)
    val textbookTextView by bindView<TextView>(R.id.study_textable_textbook)
    val progressBar by bindView<CircularProgressBar>(R.id.study_textable_progress)
    val seriesTextView by bindView<TextView>(R.id.study_textable_series)
    val schoolbookTextView by bindView<TextView>(R.id.study_textable_schoolbook)
    val controlLayout by bindView<FrameLayout>(R.id.study_textable_control_layout)

    init {
        LayoutInflater.from(context).inflate(R.layout.courseware_audio_control_panel, this)
        // This must come after the inflate call, because the lazily bound views are looked up on
        // first use.
        resetControls()
    }
}
