// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.data

/** What a pie chart shows: one data set of slices. */
class PieData(internal val dataSet: PieDataSet) {

    /** Size of the value labels drawn on the slices, in dp; zero hides them. */
    fun setValueTextSize(size: Float) {
        dataSet.valueTextSizeDp = size
    }
}
