/*
 * Builds a short span text that shows a tinted accessibility icon carrying a ReadingIconSpan, for
 * appending to a larger SpannableStringBuilder.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.TextBlock
import com.ll100.leaf.ui.common.widget.ImageSpan2

class IconSpan(
    val env: Context,
    val textView: HighlightTextView,
    val builder: SpannableStringBuilder,
    val props: QuestionProps
) : TextBlock() {

    override fun buildSpannableString(): SpannableString {
        // Only the first character gets spans; the two trailing spaces keep the icon apart from
        // the text that follows.
        val spannableString = SpannableString("*  ")
        FormattedTextRenderer.tintDrawable(ContextCompat.getDrawable(env, R.drawable.ic_accessibility)!!, env).also {
            // Bounds are set to the intrinsic size because a drawable with empty bounds draws
            // nothing in the span.
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
            spannableString.setSpan(ImageSpan2(it), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // builder.length is read before this text is appended, so it is the offset the icon will
        // sit at once appended to the end of builder.
        spannableString.setSpan(ReadingIconSpan(builder.length, textView, builder, props, env), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableString
    }
}
