/*
 * Hides the counter button while a drag runs and shows it again afterwards, so only the drag
 * shadow appears to move.
 */
package com.ll100.leaf.ui.common.widget

import android.view.DragEvent
import android.view.View

internal class CounterButtonDragListener(private val button: FloatingDraggableActionCounterButton) : View.OnDragListener {
  override fun onDrag(v: View?, event: DragEvent): Boolean {
    when (event.action) {
      DragEvent.ACTION_DRAG_STARTED -> {
        button.visibility = View.INVISIBLE
      }

      DragEvent.ACTION_DRAG_ENDED -> {
        button.visibility = View.VISIBLE
      }
    }
    // Returning true on the start event keeps this listener receiving the later events, including
    // the end.
    return true
  }
}
