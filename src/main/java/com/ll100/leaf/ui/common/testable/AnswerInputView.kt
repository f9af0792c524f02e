/*
 * Inflates an answer slot centered in this LinearLayout and shows an answer string in its marquee
 * text view. On Lollipop and later the text view is also switched to a bundled font.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.widget.MarqueeTextView
import com.ll100.leaf.utils.TypefaceCache
import kotterknife.bindView

class AnswerInputView : LinearLayout {

  constructor(context: Context?) : super(context) {
    setGravity(Gravity.CENTER)
    LayoutInflater.from(context).inflate(R.layout.bg_input_view, this)
    // The answer text is made non-focusable, so the marquee view cannot take focus. This must
    // follow the inflate call, because bindView resolves the child from the inflated layout on
    // first access.
    answerTextView.isFocusable = false
    
  }

  val answerTextView: MarqueeTextView by bindView(R.id.input_answer_text)
  val answerBlankView: View by bindView(R.id.input_answer_blank)

  fun setAnswer(answerText: String?) {
    answerTextView.text = answerText
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      answerTextView.typeface = TypefaceCache.getTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
    }
  }
}
