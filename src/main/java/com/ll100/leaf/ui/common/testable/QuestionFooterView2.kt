/*
 * Compound footer view that inflates a title and message layout into itself. It then sets a custom
 * typeface on the message and fills both texts through setTitleAndMessage.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.utils.TypefaceCache

class QuestionFooterView2(context: Context) : LinearLayout(context) {
    /**
     * Looked up on every access, not cached; valid only after init has inflated the layout into
     * this view.
     */
    val titleTextView: TextView
        get() = findViewById(R.id.question_footer_title)

    val messageTextView: TextView
        get() = findViewById(R.id.question_footer_message)

    init {
        LayoutInflater.from(context).inflate(R.layout.label_content_revise, this)
        // The custom typeface is applied only on API 21 and above; older devices keep the layout's
        // default message font.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messageTextView.typeface = TypefaceCache.getTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
        }
    }

    fun setTitleAndMessage(title: String, message: String) {
        titleTextView.text = title
        messageTextView.text = message
    }

}
