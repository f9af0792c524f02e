/*
 * A callback reporting changes to the submitting and editable flags as booleans.
 */
package com.ll100.leaf.ui.common.testable

interface ToggleListener {
    fun onSubmittingChanged(submitting : Boolean)

    fun onEditableChanged(editable: Boolean)
}
