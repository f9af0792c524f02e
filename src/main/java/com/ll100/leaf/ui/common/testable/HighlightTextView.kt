/*
 * A styled text view for question text that turns the warning colour while an input-id event names
 * its props.highlightId, and goes back to the normal colour otherwise. dispatchEvent sends events
 * to onHighlightEvent. The highlight flag makes sure the colour changes and invalidates only on an
 * actual transition.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.utils.TypefaceCache

class HighlightTextView(
    val env: Context,
    val props: TextStyle,
) : AppCompatTextView(env) {
    var highlight = false

    init {
        setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, props.textSize)
        includeFontPadding = false

        // The bundled font is applied only on Lollipop and later; older versions keep the default
        // typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            typeface = TypefaceCache.getTypeface("fonts/Noto-Sans-SC-Regular.otf", env)
        }

        // LinkMovementMethod lets clickable spans in the text respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
        setLineSpacing(5f, 1f)
    }

    fun onHighlightEvent(event: InputIdEvent) {
        // Highlighting is matched by comparing the event's input id with props.highlightId.
        if (event.inputId == props.highlightId) {
            if (!highlight) {
                highlight = true
                setTextColor(ContextCompat.getColor(env, R.color.color_warning))
                invalidate()
            }
        } else {
            if (highlight) {
                highlight = false
                setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
                invalidate()
            }
        }
    }

    /**
     * Only InputIdEvent is handled; any other AttachmentEvent is ignored.
     */
    fun dispatchEvent(event: AttachmentEvent) {
        when (event) {
            is InputIdEvent -> onHighlightEvent(event)
        }
    }
}
