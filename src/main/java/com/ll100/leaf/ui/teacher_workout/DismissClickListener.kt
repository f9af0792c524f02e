/*
 * Button click listener that closes the dialog it was built with.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(val dialog: AlertDialog) : View.OnClickListener {
  override fun onClick(v: View) {
    dialog.dismiss()
  }
}
