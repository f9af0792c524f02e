/*
 * Builds a spannable question text by visiting the content tree, inserting blank image spans as
 * input slots and recording where each one lands. The mutable styleContext serves as a cursor: its
 * width counts sentence groups and its height counts slots inside the current group. Each sentence
 * node opens an InputGroupState under the current group index, its children append text or slots,
 * and the group is closed with its end offset before the index advances.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.CompositeNode
import com.ll100.leaf.model.LeafNode
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.TextBlock

class FormattedTextRenderer(env: Context, props: QuestionProps, private val context: Dimensions, textView: HighlightTextView): RichTextRenderer(props, env, textView, context) {

    private val questionProps = props.question
    /**
     * Keyed by group index; each entry holds the group's start offset, its end offset once closed,
     * and a map from slot index to offset and pixel width.
     */
    val groupStates: MutableMap<Int, InputGroupState> = HashMap()

    override val styleContext: Dimensions
        get() = context

    override fun visitTextNode(node: TextBlock) {
        builder.append(node.buildSpannableString())
    }

    override fun visitOptionNode(node: LeafNode) {
        // Char questions get an extra-small slot per option, and the slot index then moves on so
        // the next option gets its own mapping entry.
        if (questionProps.type == QuestionType.char_) {
            appendSizedImage("xxs")
            styleContext.height += 1
        }

        if (questionProps.type == QuestionType.input) {
            // Input questions take the input whose index equals the current group index, so inputs
            // must line up one per sentence; the cast throws for any other input type.
            val input = questionProps.inputs[styleContext.width] as QuestionInput2
            appendSizedImage(input.size)
        }
    }

    override fun visitSentenceNode(node: CompositeNode) {
        styleContext.height = 0
        val state = InputGroupState(builder.length, 0, node)
        groupStates[styleContext.width] = state
        for (child in node.children) {
            child.accept(this)
        }
        state.position = builder.length
        styleContext.width++
    }

    // Appends a blank image span sized for an input and records its start and width in the current group
    fun appendSizedImage(size: String?) {
        val position = builder.length
        val spannableString = SpannableString("-")
        val drawable = ContextCompat.getDrawable(env, R.drawable.testbg_null)!!
        val imageWidth = computeImageSize(size, props)
        drawable.setBounds(0, 0, imageWidth, drawable.intrinsicHeight)
        spannableString.setSpan(ImageSpan(drawable), 0, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.append(spannableString)

        // A slot appended outside any sentence has no group yet, so it is drawn but not recorded.
        val mapping = groupStates[styleContext.width]?.inputMapping
        mapping?.put(styleContext.height, Pair(position, imageWidth))
    }

    companion object {
        /**
         * Width in pixels from the text level; with level 100, "m" gives 40 and "g" gives 90,
         * while a null size gives 20.
         */
        fun computeImageSize(size: String?, props: TextStyle): Int {
            // Matching ignores case, and unknown sizes fall back to the same 20% as "s".
            return when {
                size == null -> (props.width * 0.2).toInt()
                size.toLowerCase() == "xxs" -> (props.width * 0.09).toInt()
                size.toLowerCase() == "s" -> (props.width * 0.2).toInt()
                size.toLowerCase() == "m" -> (props.width * 0.4).toInt()
                size.toLowerCase() == "l" -> (props.width * 0.5).toInt()
                size.toLowerCase() == "g" -> (props.width * 0.9).toInt()
                else -> (props.width * 0.2).toInt()
            }
        }

        fun tintDrawable(drawable: Drawable, env: Context): Drawable {
            val tineDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(tineDrawable, ContextCompat.getColor(env, R.color.question_input_color))
            return tineDrawable
        }
    }
}
