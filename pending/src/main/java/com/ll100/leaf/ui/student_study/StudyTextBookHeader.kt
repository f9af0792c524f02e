/*
 * Header view that inflates its own layout when constructed, then shows a Textbook's cover, name
 * and description, plus labelled counts. Callers fill it through the show methods after
 * construction.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.model.Textbook

class StudyTextBookHeader(context: Context?, attrs: AttributeSet?): RelativeLayout(context, attrs) {

    /**
     * Assigned once in init, after the layout is inflated. showFinishedCount and showAssignedCount
     * both write to this one view, so whichever runs last decides which label shows.
     */
    var finishedCountText: TextView

    fun showTextbook(textbook: Textbook) {
        val textBookImage = findViewById<ImageView>(R.id.study_textbook_image)
        val seriesTextView = findViewById<TextView>(R.id.study_text_book_name)
        val descriptionTextView = findViewById<TextView>(R.id.study_text_book_description)

        // Glide loads the cover into the image view asynchronously, so the image can appear after
        // the text has been set.
        Glide.with(context).load(textbook.coverUrl).into(textBookImage)
        seriesTextView.text = textbook.name
        descriptionTextView.text = textbook.description
    }

    fun showFinishedCount(value: Int) {
        finishedCountText.text = "已完成数: $value"
    }

    fun showAssignedCount(value: Int) {
        finishedCountText.text = "已布置数: $value"
    }

    fun showTotalCount(value: Int) {
        val totalCountText = findViewById<TextView>(R.id.study_text_book_total_count)
        totalCountText.text = "总课件数: $value"
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.study_text_book_header, this)
        finishedCountText = findViewById(R.id.study_text_book_finished_count)
    }
}
