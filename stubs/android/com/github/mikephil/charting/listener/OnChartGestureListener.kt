// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.listener

import android.view.MotionEvent

/** Told about the gestures made on a chart. */
interface OnChartGestureListener {
    fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?)

    fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?)

    fun onChartLongPressed(me: MotionEvent?)

    fun onChartDoubleTapped(me: MotionEvent?)

    /** Has a body because the app's base listener leaves it out and only its subclasses add it. */
    fun onChartSingleTapped(me: MotionEvent?) {
    }

    fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float)

    fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float)

    fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float)
}
