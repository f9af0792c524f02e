/*
 * Makes a given view visible by setting its visibility to VISIBLE.
 */
package com.ll100.leaf.utils

import android.view.View

object ViewUtils {

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }
}
