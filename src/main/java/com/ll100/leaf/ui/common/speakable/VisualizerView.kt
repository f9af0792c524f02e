package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.ll100.bang_math.R
import java.util.LinkedList

/**
 * Draws the recent microphone volumes as vertical bars centred on the view, newest on the right.
 */
class VisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val volumes = LinkedList<Double>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Bars take the theme's primary colour, so student and teacher screens differ.
        color = TypedValue().let { value ->
            context.theme.resolveAttribute(R.attr.colorPrimary, value, true)
            value.data
        }
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Volumes are read as 0..100; only as many as fit across the view are kept.
     */
    fun addVolume(volume: Double?) {
        volumes.addLast((volume ?: 0.0).coerceIn(0.0, MAX_VOLUME))
        while (volumes.size > maxBars()) {
            volumes.removeFirst()
        }
        invalidate()
    }

    fun clearVolumes() {
        volumes.clear()
        invalidate()
    }

    fun reset() {
        clearVolumes()
    }

    private fun barStep(): Float = resources.displayMetrics.density * 4

    private fun maxBars(): Int = if (width > 0) (width / barStep()).toInt() else DEFAULT_BARS

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = barStep()
        paint.strokeWidth = step / 2
        val centerY = height / 2f
        var x = width - step / 2
        for (volume in volumes.descendingIterator()) {
            // A silent reading still draws a dot, so the line shows that recording is running.
            val half = maxOf((volume / MAX_VOLUME * height / 2).toFloat(), paint.strokeWidth / 2)
            canvas.drawLine(x, centerY - half, x, centerY + half, paint)
            x -= step
            if (x < 0) break
        }
    }

    companion object {
        private const val MAX_VOLUME = 100.0
        private const val DEFAULT_BARS = 80
    }
}
