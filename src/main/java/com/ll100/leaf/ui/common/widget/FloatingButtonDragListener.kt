/*
 * Makes the floating action button invisible for the length of a drag and visible again once the
 * drag ends.
 */
package com.ll100.leaf.ui.common.widget

import android.view.DragEvent
import android.view.View

internal class FloatingButtonDragListener(private val button: FloatingDraggableActionButton) : View.OnDragListener {
  override fun onDrag(v: View?, event: DragEvent): Boolean {
    when (event.action) {
      DragEvent.ACTION_DRAG_STARTED -> {
        button.visibility = View.INVISIBLE
      }

      DragEvent.ACTION_DRAG_ENDED -> {
        button.visibility = View.VISIBLE
      }
    }
    // Returning true on drag start is what keeps the end event coming to this listener.
    return true
  }
}
