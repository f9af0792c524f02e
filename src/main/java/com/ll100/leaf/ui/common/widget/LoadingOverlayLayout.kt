/*
 * Full-size overlay that starts hidden and is raised above its siblings. setLoading shows it and
 * tints the status bar, and hiding it restores the status bar colour passed in by the caller.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.ll100.leaf.base.BaseActivity

class LoadingOverlayLayout(context: Context) : FrameLayout(context)  {

  init {
    setBackgroundColor(Color.parseColor("#1FFFFF00"))
    clearFocus()
    visibility = GONE
    bringToFront()
  }

  fun setLoading(show: Boolean, activity: BaseActivity, statusBarColor: Int) {
    visibility = if (show) VISIBLE else GONE
    if (show) {
      activity.applyStatusBarColor(Color.parseColor("#1FFFFF00"))
    } else {
      // The caller must pass the colour it wants restored, because this view keeps no copy of the
      // previous one.
      activity.setStatusBarColor(statusBarColor)
    }
  }
}
