/*
 * Shows a dialog with a courseware's name, code and textbook, the owning schoolbook's full name,
 * and, for test papers only, the question count and total score. onCreate sets the layout, makes
 * the dismiss button close the dialog and fills the views through populateViews. show() then
 * stretches the window to full width. The bound views resolve only after setContentView, so
 * populateViews must not run before onCreate.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import kotterknife.bindView

class CoursewareDetailDialog(context: Context, private val courseware: Courseware, private val owner: Schoolbook?) : AlertDialog(context) {

    // Views bound by id once the content view is set
    val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)
    val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)
    val questionCountTextView: TextView by bindView(R.id.homework_detail_question_count)
    val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)
    val dismissButton: Button by bindView(R.id.homework_detail_dismiss)
    val questionCountLayout: LinearLayout by bindView(R.id.homework_detail_question_count_layout)
    val totalScoreLayout: LinearLayout by bindView(R.id.homework_detail_total_score_layout)
    val courseTitleLayout: LinearLayout by bindView(R.id.homework_detail_courseware_layout)
    val coursewareTitle: TextView by bindView(R.id.homework_detail_courseware_title)
    val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lazily bound views look up their ids in this content, so it must be set before any
        // of them is read.
        setContentView(R.layout.dialog_testable_detail)

        dismissButton.setOnClickListener { _ ->
            dismiss()
        }

        populateViews()
    }

    fun populateViews() {
        // Default visibilities
        questionCountLayout.visibility = View.GONE
        totalScoreLayout.visibility = View.GONE
        courseTitleLayout.visibility = View.VISIBLE

        coursewareTitle.text = courseware.name
        // owner may be null, in which case the volume name text is set to null and shows empty.
        volumeNameTextView.text = owner?.fullname
        textbookSeriesTextView.text = courseware.textbookName
        coursewareCodeTextView.text = courseware.code

        // The cast relies on isTestPaper being true only for TestPaper instances; otherwise it
        // throws ClassCastException.
        if (courseware.isTestPaper) {
            val testPaper = courseware as TestPaper
            questionCountLayout.visibility = View.VISIBLE
            totalScoreLayout.visibility = View.VISIBLE
            totalScoreTextView.text = testPaper.totalScore
            questionCountTextView.text = testPaper.questionsCount.toString()
        } else {
            // Hides the value text views as well, on top of their layouts already being hidden by
            // the defaults above.
            totalScoreTextView.visibility = View.GONE
            questionCountTextView.visibility = View.GONE
        }
    }

    override fun show() {
        // The window attributes are changed after super.show(), and the !! assumes the window
        // exists by then; the result is a dialog as wide as the screen and as tall as its content.
        super.show()

        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
    }
}
