/*
 * Header view for a study screen: the constructor inflates its layout into itself, then callers
 * fill chapter and schoolbook text through bindUnitText and setTextbookName, and the result area
 * through bindResult. The result path turns a record's accuracy into a grade and score text via
 * AccuracyFormatter, using the courseware's standard. It also copies the record's spent time into
 * the SpentTimeAware spentTime property.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_math.R
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.SpentTimeAware

class StudySpeakableHeader: LinearLayout, SpentTimeAware {

    override fun onRelease() {

    }

    override var spentTimeInterval: io.reactivex.disposables.Disposable? = null
    /**
     * Assigned in this class only by updateResult, from the bound record.
     */
    override var spentTime: Long? = null

    /**
     * bindView resolves lazily, so these views work only after the constructor's inflate has added
     * the children.
     */
    val resultLinearLayout: LinearLayout by bindView(R.id.homework_speakable_result_layout)
    val resultValueTextView: TextView by bindView(R.id.study_speakable_result_value)
    val resultTagTextView: TextView by bindView(R.id.study_speakable_result_tag)
    val coursewareTextView: TextView by bindView(R.id.homework_speakable_courseware)
    val textbookTextView: TextView by bindView(R.id.homework_speakable_textbook)

    val seriesTextView: TextView by bindView(R.id.study_textable_series)
    val volumeTextView: TextView by bindView(R.id.study_schoolbook_volume)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.teacher_study_speakable_header, this)
    }

    fun bindUnitText(unitText: Chapter, schoolbook: Schoolbook) {
        coursewareTextView.text = unitText.name
        seriesTextView.text = schoolbook.series
        volumeTextView.text = schoolbook.volumeName
    }

    /**
     * Delegates unchanged to updateResult.
     */
    fun bindResult(audioQuestion: SpeakableRecord?, courseware: Courseware) {
        updateResult(audioQuestion, courseware)
    }

    fun updateResult(audioQuestion: SpeakableRecord?, courseware: Courseware) {
        // A null record changes nothing, so texts and visibility from any earlier call stay as
        // they were.
        if (audioQuestion != null) {
            val standard = courseware.standard


            // toGrade yields a pair, unpacked here and repacked for buildScoreText below.
            val (tag, averageScore) = audioQuestion.accuracy.let {
                AccuracyFormatter.toGrade(it, standard)
            }

            resultTagTextView.setText(standard.label())
            resultValueTextView.text = AccuracyFormatter.buildScoreText(standard, Pair(tag, averageScore))

            resultLinearLayout.visibility = View.VISIBLE

            // Inside apply, this is the record's spentTime, and the assignment resolves to the
            // view's own spentTime property.
            audioQuestion.spentTime
                    .apply {
                        spentTime = this
                    }

            resultLinearLayout.visibility = View.VISIBLE
        }
    }

    fun setTextbookName(type: String) {
        textbookTextView.text = type
    }
}
