/*
 * A clickable span on one character of a HighlightTextView that starts or cancels spoken reading
 * of a question's accessibility text through the answer listener's recorder. The view's tag works
 * as the playing flag: audioTag means reading is active, and 0 means idle. onClick plays when the
 * tag is not audioTag and cancels pending speech otherwise. While the speak stream runs, each
 * emission draws the audio icon and sets the tag to audioTag. An error or completion draws the
 * accessibility icon and sets the tag back to 0.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.widget.ImageSpan2
import io.reactivex.disposables.CompositeDisposable

class ReadingIconSpan(private val start: Int, private val textView: HighlightTextView, private val builder: SpannableStringBuilder, props: QuestionProps, private val env: Context) : ClickableSpan() {
    /**
     * Marker value stored in the view tag while reading is active.
     */
    private val audioTag = 100
    private val question: Question = props.question
    private val contentProps: AnswerListener? = props.state
    private val disposables = CompositeDisposable()

    init {
        // Installs a no-op start callback on the recorder, if there is one.
        contentProps?.recorder?.setStartCallback {}
    }

    private fun showAccessibilityIcon() {
        // Resetting the tag here marks reading as stopped, so the next click plays again.
        textView.tag = 0
        var drawable = ContextCompat.getDrawable(env, R.drawable.ic_accessibility)
        drawable = FormattedTextRenderer.tintDrawable(drawable!!, env)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        // Covers the single character at start (end exclusive) with the tinted image. Reassigning
        // the text redraws the view with the new span.
        builder.setSpan(ImageSpan2(drawable), start, start + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        textView.text = builder
    }

    private fun showAudioIcon() {
        textView.tag = audioTag
        var drawable = ContextCompat.getDrawable(env, R.drawable.ic_audio_reading)
        drawable = FormattedTextRenderer.tintDrawable(drawable!!, env)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        builder.setSpan(ImageSpan2(drawable), start, start + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        textView.text = builder
    }

    override fun onClick(widget: View) {
        // The span sits on textView, so the clicked widget's tag is the playing flag set by the
        // icon methods.
        if (widget.tag == audioTag) {
            textView.tag = 0
            contentProps?.recorder?.cancelPending()
        } else {
            textView.tag = audioTag
            playAudio()
        }
    }

    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        textPaint.color = textPaint.linkColor
        textPaint.isUnderlineText = false
    }

    fun playAudio() {
        // contentAccessibility!! throws when the question has no accessibility text. The question
        // id is passed as a string key for the speech request.
        contentProps?.recorder?.speak(question.id.toString(), question.contentAccessibility!!)
            ?.subscribe({ showAudioIcon() }, { showAccessibilityIcon() }, { showAccessibilityIcon() })
            ?.addToComposite(disposables)
    }
}
