/*
 * An image span whose drawable is lifted above the baseline and vertically centred on the text's
 * line metrics.
 */
package com.ll100.leaf.ui.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan

class DrawableOffsetSpan(drawable: Drawable, private val offset: Float): ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE) {

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = drawable
        canvas.save()
        // Places the drawable's bottom offset pixels above baseline y.
        canvas.translate(x, (y - drawable.bounds.bottom - offset))
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val drawable = drawable
        val rect = drawable.bounds

        if (fm != null) {
            val fmPaint = paint.fontMetricsInt
            val drHeight = rect.bottom - rect.top
            // Example: ascent -40 and descent 10 give centerY -15; a 30px drawable then gets
            // ascent -30 and bottom -10.
            val centerY = (fmPaint.descent + fmPaint.ascent) / 2

            fm.ascent = centerY - drHeight / 2
            fm.top = fm.ascent
            fm.bottom = drHeight + fmPaint.ascent
            fm.descent = fm.bottom
        }

        // The span width is the drawable's right bound.
        return rect.right
    }
}
