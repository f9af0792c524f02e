/*
 * A header for a textbook listing. It inflates study_text_book_header into itself, then fills
 * counts, the schoolbook's volume name and the textbook's cover, name and description. Two init
 * blocks run in the order they are declared. The first inflates the layout and the second looks up
 * finishedCountText. That lookup must follow inflation.
 */
package com.ll100.leaf.ui.teacher_taught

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

  init {
    LayoutInflater.from(context).inflate(R.layout.study_text_book_header, this)
  }

  /**
   * Assigned in the second init block after inflation; showFinishedCount depends on that lookup
   * succeeding.
   */
  var finishedCountText: TextView

  fun showTotalCount(size: Int) {
    // The other views are looked up by id on each call instead of being cached like
    // finishedCountText.
    val totalCountText = findViewById<TextView>(R.id.study_text_book_total_count)
    totalCountText.text = "总课件数: ${size}"
  }

  fun showFinishedCount(size: Int) {
    finishedCountText.text = "已布置数: ${size}"
  }

  fun showSchoolbook(schoolbook: Schoolbook) {
    val gradeName = findViewById<TextView>(R.id.study_text_book_schoolbook)
    gradeName.text = schoolbook.volumeName
  }

  fun showTextbook(textbook: CoursewareCategory) {

    val textbookImage = findViewById<ImageView>(R.id.study_textbook_image)
    val seriesTextView = findViewById<TextView>(R.id.study_text_book_name)
    val descriptionTextView = findViewById<TextView>(R.id.study_text_book_description)

    // Glide loads the cover asynchronously into the image view with this view's context, so the
    // image may appear after the text fields.
    Glide.with(context).load(textbook.coverUrl).into(textbookImage)
    seriesTextView.text = textbook.name
    descriptionTextView.text = textbook.description
  }

  /**
   * Runs after the first init block, so the inflated layout already contains this id.
   */
  init {
    finishedCountText = findViewById<TextView>(R.id.study_text_book_finished_count)
  }

}
