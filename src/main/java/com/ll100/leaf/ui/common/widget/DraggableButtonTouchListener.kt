/*
 * Starts dragging the floating action button once a touch moves farther than 50 pixels from its
 * down point. The start coordinates live in caller-owned float holders shared between the down and
 * move events.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sqrt

internal class DraggableButtonTouchListener(
  private val button: FloatingDraggableActionButton,
  private val startX: Ref.FloatRef,
  private val startY: Ref.FloatRef
) : View.OnTouchListener {
  override fun onTouch(v: View?, event: MotionEvent): Boolean {
    val distance = 50

    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        startX.element = event.x
        startY.element = event.y
      }

      MotionEvent.ACTION_MOVE -> {
        // The straight-line distance is used, so a move to (40,0) does not trigger a drag but a
        // move to (40,40), about 56.6 pixels away, does.
        val diff = sqrt((event.x - startX.element).toDouble().pow(2.0) + (event.y - startY.element).toDouble().pow(2.0))

        if (diff > distance) {
          val data = ClipData.newPlainText("", "")
          val shadowBuilder = SizedDragShadowBuilder(event.x.toInt().absoluteValue, event.y.toInt().absoluteValue, button)
          // The button itself is passed as local state, and the clip data is empty, so drop
          // targets can recognise the drag only through that button reference.
          button.startDrag(data, shadowBuilder, button, 0)
        }
      }
    }

    return false
  }
}
