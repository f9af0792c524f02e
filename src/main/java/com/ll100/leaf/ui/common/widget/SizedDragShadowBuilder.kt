package com.ll100.leaf.ui.common.widget

import android.graphics.Point
import android.view.View

/**
 * Drag shadow whose touch point is set to (width, height) after the default metrics are computed.
 */
class SizedDragShadowBuilder(private val width: Int, private val height: Int, dragShadow: View ) : View.DragShadowBuilder(dragShadow)  {


  override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)

    // Anchor the shadow at the given point instead of its center
    outShadowTouchPoint?.set(width, height)
  }

}
