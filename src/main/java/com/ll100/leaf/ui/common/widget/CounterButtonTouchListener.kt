/*
 * Turns a touch on the counter button into a drag once the finger travels more than 50 pixels from
 * where it went down, so short touches are not treated as drags. The down point is kept in float
 * holders that the caller passes in.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sqrt

internal class CounterButtonTouchListener(
  private val button: FloatingDraggableActionCounterButton,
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
        // From a down point at (0,0), a move to (30,40) gives exactly 50 and does nothing, while a
        // move to (36,48) gives 60 and starts the drag.
        val diff = sqrt((event.x - startX.element).toDouble().pow(2.0) + (event.y - startY.element).toDouble().pow(2.0))
        if (diff > distance) {
          val data = ClipData.newPlainText("", "")
          // The shadow's touch point is the finger's position inside the button, so the shadow
          // stays under the finger.
          val shadowBuilder = SizedDragShadowBuilder(event.x.toInt().absoluteValue, event.y.toInt().absoluteValue, button)
          button.startDrag(data, shadowBuilder, button, 0)
        }
      }
    }

    // Returning false leaves the event unconsumed, so the button still runs its own touch
    // handling.
    return false
  }
}
