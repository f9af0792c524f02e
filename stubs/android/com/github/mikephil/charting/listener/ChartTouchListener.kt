// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.listener

/** Touch handling of a chart; here only the kinds of gesture it reports. */
abstract class ChartTouchListener {
    enum class ChartGesture {
        SINGLE_TAP, DOUBLE_TAP, LONG_PRESS
    }
}
