// Stand-in for Android-PickerView (not served by any registry this build uses): the members this app calls.
package com.bigkoo.pickerview.listener

import android.view.View

/** Told the chosen position of each column when the picker's submit button is pressed. */
fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
