// Stand-in for NumberProgressBar (the registry serves it only as source, without its resources): the members this app calls.
package com.daimajia.numberprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A horizontal bar filled up to the progress, with the percentage drawn after the filled part. */
class NumberProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val max = 100
    private var progress = 0
    private val reached = Paint().apply { color = Color.rgb(66, 145, 241) }
    private val unreached = Paint().apply { color = Color.rgb(204, 204, 204) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(66, 145, 241)
        textSize = 10 * resources.displayMetrics.scaledDensity
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, max)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (text.descent() - text.ascent()).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val label = "$progress%"
        val labelWidth = text.measureText(label)
        val barWidth = width - paddingLeft - paddingRight - labelWidth
        val centerY = height / 2f
        val reachedEnd = paddingLeft + barWidth * progress / max
        canvas.drawRect(paddingLeft.toFloat(), centerY - 2, reachedEnd, centerY + 2, reached)
        canvas.drawText(label, reachedEnd, centerY - (text.descent() + text.ascent()) / 2, text)
        canvas.drawRect(reachedEnd + labelWidth, centerY - 1, width - paddingRight.toFloat(), centerY + 1, unreached)
    }
}
