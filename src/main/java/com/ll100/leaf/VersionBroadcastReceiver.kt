/*
 * Shows the update dialog in response to the app's own update broadcast, at most once per calendar
 * day per receiver instance. It does so only when the fetched release info requires an upgrade or
 * lists new releases.
 */
package com.ll100.leaf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import org.jetbrains.anko.intentFor
import org.joda.time.LocalDate

class VersionBroadcastReceiver : BroadcastReceiver() {
  companion object {
    val updateAction = "com.ll100.leaf.UPDATE"
    val targetRevisionKey = "target_revision"
  }
  private var lastCheckDate: LocalDate? = null

  override fun onReceive(context: Context, intent: Intent) {
    if (LocalDate.now() == lastCheckDate) return
    lastCheckDate = LocalDate.now()

    val application = context.applicationContext as MainApplication
    application.tracker.getEvents().subscribe({ appRelease ->
      if (!appRelease.mustUpgrade && appRelease.newReleases.isEmpty()) return@subscribe

      val updateIntent = context.intentFor<UpdateDialogActivity>("appReleasePack" to appRelease)
      // NEW_TASK is required because the activity is started from a non-activity context.
      updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(updateIntent)
    }, {})
  }
}
