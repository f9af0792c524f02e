// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.data

import android.graphics.Color

/** The slices of a pie chart and how they are drawn. */
class PieDataSet(entries: List<PieEntry>, internal val label: String) {

    internal val entries: List<PieEntry> = ArrayList(entries)

    /** Slice colours in entry order; used again from the start when there are more slices. */
    var colors: List<Int> = listOf(DEFAULT_COLOR)
        @JvmName("assignColors") set(value) {
            field = if (value.isEmpty()) listOf(DEFAULT_COLOR) else ArrayList(value)
        }

    /** Gap between slices, in dp. */
    var sliceSpace: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 20f)
        }

    /** How far a highlighted slice moves out, in dp. Nothing is highlighted in this build. */
    var selectionShift: Float = 18f

    internal var valueTextSizeDp: Float = 13f

    fun setColors(colors: List<Int>) {
        this.colors = colors
    }

    internal fun colorAt(index: Int): Int = colors[index % colors.size]

    private companion object {
        val DEFAULT_COLOR = Color.rgb(140, 234, 255)
    }
}
