/*
 * Implements the chart gesture callbacks it overrides as empty bodies, ignoring each of those
 * gestures.
 */
package com.ll100.leaf.ui.common.testable

import android.view.MotionEvent
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener

/**
 * Open so a subclass can override only the gestures it reacts to and inherit the empty handling
 * for the others.
 */
open class NoOpChartGestureListener: OnChartGestureListener {
    override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {

    }

    override fun onChartDoubleTapped(me: MotionEvent?) {

    }

    override fun onChartLongPressed(me: MotionEvent?) {

    }

    override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {

    }

    override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {

    }

    override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {

    }

    override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {

    }
}
