// Stand-in for MPAndroidChart (not served by any registry this build uses): the members this app calls.
package com.github.mikephil.charting.data

/** One slice of a pie: its value, drawn as its share of all the values of its data set. */
class PieEntry(internal val value: Float)
