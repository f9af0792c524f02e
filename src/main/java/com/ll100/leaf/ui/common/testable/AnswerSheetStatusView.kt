/*
 * Builds its whole content in code: one centred horizontal row with a small hourglass icon
 * followed by a fixed grading message in the warning colour.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import org.jetbrains.anko.dip

/**
 * Banner shown while a submitted answer sheet is still being graded; screens show or hide it by
 * the sheet's processing state.
 */
class AnswerSheetStatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Public, so a screen can swap the icon or the message text after the view is built.
     */
    val iconView = ImageView(context)
    val messageView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // The same 8dp value pads all four sides and later separates the message from the icon.
        val padding = context.dip(8)
        setPadding(padding, padding, padding, padding)

        iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_hourglass_half))
        // Fixed at 16dp square, converted to pixels for the current display density.
        addView(iconView, LayoutParams(context.dip(16), context.dip(16)))

        messageView.text = "试卷正在批改中, 请稍后下拉刷新查看结果"
        messageView.setTextColor(ContextCompat.getColor(context, R.color.color_warning))
        val textParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        textParams.leftMargin = padding
        addView(messageView, textParams)
    }
}
