// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/**
 * Told about the gestures made on a chart. In Java, as the library is, so that the app's Kotlin
 * listeners may declare the parameters nullable or not.
 */
public interface OnChartGestureListener {
    void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    /** Has a body because the app's base listener leaves it out and only its subclasses add it. */
    default void onChartSingleTapped(MotionEvent me) {
    }

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    void onChartTranslate(MotionEvent me, float dX, float dY);
}
