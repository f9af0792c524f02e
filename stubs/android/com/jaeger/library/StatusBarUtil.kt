// Stand-in for StatusBarUtil (com.jaeger.statusbarutil, not served by any registry this build uses): the members this app calls.
package com.jaeger.library

import android.app.Activity
import android.view.WindowManager

object StatusBarUtil {
    /** Colours the status bar of [activity] with [color]. */
    @JvmStatic
    fun setColor(activity: Activity, color: Int) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }
}
