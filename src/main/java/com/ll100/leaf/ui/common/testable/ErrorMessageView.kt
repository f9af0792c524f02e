/*
 * Shows a list of messages as bullet lines and hides the text view when the joined text is blank.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import kotterknife.bindView

class ErrorMessageView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
  init {
    LayoutInflater.from(context).inflate(R.layout.layout_error_message, this)
  }

  val errorMessageTextView: TextView by bindView(R.id.publish_error_message)

  fun showMessages(messages: List<String>) {
    // ["a", "b"] becomes " • a\n • b". An empty list gives an empty string and hides the view.
    // Blank messages still keep the bullet, so they stay visible.
    val messagesString = messages.joinToString("\n") { " \u2022 $it" }
    if (messagesString.isNotBlank()) {
      errorMessageTextView.visibility = View.VISIBLE
      errorMessageTextView.text = messagesString
    } else {
      errorMessageTextView.visibility = View.GONE
    }
  }
}
