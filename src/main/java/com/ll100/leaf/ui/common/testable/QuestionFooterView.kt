/*
 * A footer with a title text view and a message text view. It is filled either as the correct
 * answer or with any title and text the caller passes.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.utils.TypefaceCache
import kotterknife.bindView

class QuestionFooterView(context: Context) : LinearLayout(context) {
  val titleTextView by bindView<TextView>(R.id.question_footer_title)
  val messageTextView by bindView<TextView>(R.id.question_footer_message)

  init {
    // Inflating must come first because the bound views are looked up lazily on first access,
    // which happens just below.
    LayoutInflater.from(context).inflate(R.layout.question_footer_label_view, this)
    if (android.os.Build.VERSION.SDK_INT >= 21) {
      messageTextView.typeface = TypefaceCache.getTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
    }
  }

  fun showCorrectAnswer(message: String) {
    titleTextView.text = "正确答案"
    messageTextView.text = message
  }

  fun showTitleAndMessage(title: String, text: String) {
    titleTextView.text = title
    messageTextView.text = text
  }
}
