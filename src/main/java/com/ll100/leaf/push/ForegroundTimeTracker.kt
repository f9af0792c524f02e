/*
 * Counts activity lifecycle events to detect when the app has no started activities and how long
 * it stays that way. When the started count drops to zero, the time is recorded; the next resume
 * turns that gap into seconds and passes it to every listener.
 */
package com.ll100.leaf.push

import android.app.Activity
import android.app.Application
import android.os.Bundle
import timber.log.Timber

class ForegroundTimeTracker : Application.ActivityLifecycleCallbacks {

  var activityCount = 0
    private set
  private var startedCount = 0
  private var stoppedAt: Long? = null

  private val listeners = ArrayList<DurationListener>()

  fun addListener(listener: DurationListener) {
    listeners.add(listener)
  }

  override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    Timber.d("Activity onCreated: %s", activity.javaClass)
    activityCount += 1
  }

  override fun onActivityDestroyed(activity: Activity) {
    activityCount -= 1
  }

  override fun onActivityResumed(activity: Activity) {
    Timber.d("Activity onResumed: %s", activity.javaClass)

    if (stoppedAt == null) {
      return
    }

    // Dividing the milliseconds by 1000.0 gives fractional seconds: stopped at 10000 and resumed
    // at 12500 yields 2.5.
    val duration = (System.currentTimeMillis() - stoppedAt!!) / 1000.toDouble()
    stoppedAt = null

    listeners.forEach { it.onForegroundDuration(duration) }
  }

  override fun onActivityStarted(activity: Activity) {
    startedCount += 1
  }

  override fun onActivityStopped(activity: Activity) {
    startedCount -= 1
    if (startedCount == 0) {
      stoppedAt = System.currentTimeMillis()
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

  }

  override fun onActivityPaused(activity: Activity) {
  }
}
