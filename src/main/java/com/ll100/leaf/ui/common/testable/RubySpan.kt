/*
 * Draws a ruby string at half the text size above a run of text, replacing that run in a
 * HighlightTextView. getSize measures both strings and reserves the wider width. draw then uses
 * those stored widths to centre the narrower string, so getSize must run before draw for the same
 * run.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R

class RubySpan(env: Context, private val ruby: String, private val textView: HighlightTextView): ReplacementSpan() {
    private var textWidth: Int = 0
    private var rubyWidth: Int = 0

    private val paint: Paint = Paint()

    init {
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(env, R.color.text_body_color)
        paint.isAntiAlias = true
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paintFrom: Paint) {
        paint.textSize = paintFrom.textSize / 2

        // Ruby is drawn above the text; the narrower of the two is centred over the wider one
        if (rubyWidth > textWidth) {
            // top + 5 puts the ruby baseline 5 px below the line's top, above the base text.
            canvas.drawText(ruby, x, top.toFloat() + 5, paint)
            // The offset uses integer division: a 60 px ruby over 41 px of text draws the text at
            // x + 9.
            canvas.drawText(text, start, end, x + (rubyWidth - textWidth) / 2, y.toFloat(), paintFrom)
        } else {
            canvas.drawText(ruby, x + (textWidth - rubyWidth) / 2, top.toFloat() + 5, paint)
            canvas.drawText(text, start, end, x, y.toFloat(), paintFrom)
        }

        textView.invalidate()
    }

    override fun getSize(paintFrom: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Uses this span's paint, sized here to half the base paint's size before measuring.
        paint.textSize = paintFrom.textSize / 2
        rubyWidth = paint.measureText(ruby).toInt()
        textWidth = paintFrom.measureText(text, start, end).toInt()
        return if (rubyWidth > textWidth) rubyWidth else textWidth
    }
}
