// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A pie or ring chart: each entry of the data set is a slice whose angle is its share of the
 * total, starting at the top and going clockwise, with an optional hole and centre text.
 */
class PieChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var data: PieData? = null
        set(value) {
            field = value
            invalidate()
        }

    var centerText: CharSequence? = null
        set(value) {
            field = value
            invalidate()
        }

    /** Hole radius in percent of the pie's radius. */
    var holeRadius: Float = 50f
        @JvmName("holeRadiusValue") get
        @JvmName("assignHoleRadius") set(value) {
            field = value
            invalidate()
        }

    /** Radius of the half-transparent ring around the hole, in percent of the pie's radius. */
    var transparentCircleRadius: Float = 55f
        @JvmName("transparentCircleRadiusValue") get
        @JvmName("assignTransparentCircleRadius") set(value) {
            field = value
            invalidate()
        }

    /**
     * Stored only: dragging never turns the chart in this stub, unlike MPAndroidChart, which
     * rotates the pie by touch while this is true.
     */
    var isRotationEnabled: Boolean = true

    val legend: Legend = Legend()

    val description: Description = Description()

    var onChartGestureListener: OnChartGestureListener? = null

    private var holeColor = Color.WHITE
    private var centerTextColor = Color.BLACK
    private var centerTextSizePx = spToPx(12f)
    private var drawCenterText = true
    private var drawEntryLabels = true
    private var touchEnabled = true

    private val slicePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val pieBounds = RectF()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val listener = onChartGestureListener ?: return false
            listener.onChartGestureStart(e, ChartTouchListener.ChartGesture.SINGLE_TAP)
            listener.onChartSingleTapped(e)
            listener.onChartGestureEnd(e, ChartTouchListener.ChartGesture.SINGLE_TAP)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val listener = onChartGestureListener ?: return false
            listener.onChartGestureStart(e, ChartTouchListener.ChartGesture.DOUBLE_TAP)
            listener.onChartDoubleTapped(e)
            listener.onChartGestureEnd(e, ChartTouchListener.ChartGesture.DOUBLE_TAP)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val listener = onChartGestureListener ?: return
            listener.onChartGestureStart(e, ChartTouchListener.ChartGesture.LONG_PRESS)
            listener.onChartLongPressed(e)
            listener.onChartGestureEnd(e, ChartTouchListener.ChartGesture.LONG_PRESS)
        }
    })

    fun setHoleRadius(percent: Float) {
        holeRadius = percent
    }

    fun setTransparentCircleRadius(percent: Float) {
        transparentCircleRadius = percent
    }

    fun setHoleColor(color: Int) {
        holeColor = color
        invalidate()
    }

    fun setCenterTextColor(color: Int) {
        centerTextColor = color
        invalidate()
    }

    /** Centre text size in sp. */
    fun setCenterTextSize(size: Float) {
        centerTextSizePx = spToPx(size)
        invalidate()
    }

    fun setDrawCenterText(enabled: Boolean) {
        drawCenterText = enabled
        invalidate()
    }

    /** Entry labels are drawn only for entries that have one; the entries used here have none. */
    fun setDrawEntryLabels(enabled: Boolean) {
        drawEntryLabels = enabled
        invalidate()
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    /** Removes the data; the chart is drawn empty until new data is set. */
    fun clear() {
        data = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) {
            return super.onTouchEvent(event)
        }
        return gestures.onTouchEvent(event) || super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Without data this stub draws nothing, whereas MPAndroidChart draws its no-data text in
        // the empty chart.
        val set = data?.dataSet ?: return
        val values = set.entries.map { it.value.coerceAtLeast(0f) }
        val total = values.sum()
        if (total <= 0f) return

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val radius = min(contentWidth, contentHeight) / 2f
        if (radius <= 0f) return
        val cx = paddingLeft + contentWidth / 2f
        val cy = paddingTop + contentHeight / 2f
        pieBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)

        val visibleSlices = values.count { it > 0f }
        val gapDegrees = if (visibleSlices > 1) {
            Math.toDegrees((dpToPx(set.sliceSpace) / radius).toDouble()).toFloat()
        } else {
            0f
        }

        var angle = -90f
        values.forEachIndexed { index, value ->
            val sweep = value / total * 360f
            if (sweep > 0f) {
                slicePaint.color = set.colorAt(index)
                val drawn = (sweep - gapDegrees).coerceAtLeast(0f)
                canvas.drawArc(pieBounds, angle + (sweep - drawn) / 2f, drawn, true, slicePaint)
            }
            angle += sweep
        }

        if (set.valueTextSizeDp > 0f) {
            drawValues(canvas, values, total, cx, cy, radius, set.valueTextSizeDp)
        }

        if (holeRadius > 0f) {
            if (transparentCircleRadius > holeRadius) {
                holePaint.color = holeColor
                holePaint.alpha = 100
                canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, holePaint)
            }
            holePaint.color = holeColor
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, holePaint)
        }

        val text = centerText
        if (drawCenterText && !text.isNullOrEmpty()) {
            textPaint.color = centerTextColor
            textPaint.textSize = centerTextSizePx
            val lines = text.toString().split('\n')
            val lineHeight = textPaint.fontSpacing
            var y = cy - lineHeight * (lines.size - 1) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            for (line in lines) {
                canvas.drawText(line, cx, y, textPaint)
                y += lineHeight
            }
        }
    }

    /** Each slice's share, in percent, in the middle of the slice's ring. */
    private fun drawValues(canvas: Canvas, values: List<Float>, total: Float, cx: Float, cy: Float, radius: Float, sizeDp: Float) {
        textPaint.color = Color.WHITE
        textPaint.textSize = dpToPx(sizeDp)
        val inner = radius * holeRadius.coerceIn(0f, 100f) / 100f
        val labelRadius = (radius + inner) / 2f
        var angle = -90f
        for (value in values) {
            val sweep = value / total * 360f
            if (sweep > 0f) {
                val middle = Math.toRadians((angle + sweep / 2f).toDouble())
                val x = cx + labelRadius * cos(middle).toFloat()
                val y = cy + labelRadius * sin(middle).toFloat() - (textPaint.descent() + textPaint.ascent()) / 2f
                // This stub always shows each slice's percentage with one decimal, whereas
                // MPAndroidChart by default shows the entry's own value unless percent values are
                // switched on.
                canvas.drawText(String.format("%.1f %%", value / total * 100f), x, y, textPaint)
            }
            angle += sweep
        }
    }

    private fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    private fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
}
