/*
 * Shared dialog button listener that does nothing, so the button only closes the dialog.
 */
package com.ll100.leaf.ui.common.testable

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
