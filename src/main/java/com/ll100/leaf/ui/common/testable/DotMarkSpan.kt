/*
 * Draws a span's characters unchanged and marks each one with a small filled dot centred under it
 * on the line's bottom edge. getSize reports the plain text width, so the layout reserves the same
 * space as unstyled text. draw then walks the characters, adding up their widths to place each
 * dot, and finally draws the text at the original x.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R

class DotMarkSpan(env: Context): ReplacementSpan() {
    private var measuredWidth = -1
    private var paint: Paint = Paint()
    private val rect = RectF()
    private val context = env

    init {
        // The dots are drawn with this span's own paint, so anti-aliasing keeps the 4 px circles
        // smooth.
        paint.isAntiAlias = true
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // offset tracks the right edge of each character: with widths 10 and 12 from x = 0 it
        // becomes 10 then 22, giving dot centres at 5 and 16.
        var offset = x
        for (i in start until end) {
            val w = paint.measureText(text.subSequence(i, i + 1).toString())

            offset += w

            rect.set(offset, top.toFloat(), offset, bottom.toFloat())

            paint.color = ContextCompat.getColor(context, R.color.testable_text_color)
            paint.style = Paint.Style.FILL

            // one dot under the middle of each character
            canvas.drawCircle(offset - w / 2, bottom.toFloat(), 4.0f, this.paint)
        }
        canvas.drawText(text, start, end, x, y.toFloat(), paint)

    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // fm is left untouched, so line height and ascent stay as the font gives them.
        measuredWidth = paint.measureText(text, start, end).toInt()
        return measuredWidth
    }

}
