/*
 * Fills a textbook header with completion counts, the schoolbook volume name and the textbook's
 * cover, name and description. Each method sets only its own views, so callers can update the
 * counts independently of the textbook details.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook

class StudyTextBookHeader(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    var finishedCountText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.study_text_book_header, this)
        // Only this view is cached at construction; the other show methods look up their views by
        // id on every call.
        finishedCountText = this.findViewById(R.id.study_text_book_finished_count)
    }

    fun showFinishedCount(size: Int) {
        finishedCountText.text = "已完成数: $size"
    }

    fun showTotalCount(size: Int) {
        val totalCountText: TextView = this.findViewById(R.id.study_text_book_total_count)
        totalCountText.text = "总课件数: $size"
    }

    fun showSchoolbook(schoolbook: Schoolbook) {
        val schoolbookText: TextView = this.findViewById(R.id.study_text_book_schoolbook)
        schoolbookText.text = schoolbook.volumeName
    }

    fun showTextbook(textbook: CoursewareCategory) {
        val textbookImage: ImageView = this.findViewById(R.id.study_textbook_image)
        val positon: TextView = this.findViewById(R.id.study_text_book_name)
        val description: TextView = this.findViewById<TextView>(R.id.study_text_book_description)

        // Glide loads the cover URL asynchronously and binds the result to the ImageView, tied to
        // this view's context.
        Glide.with(context).load(textbook.coverUrl).into(textbookImage)
        positon.text = textbook.name
        description.text = textbook.description
    }

}
