/*
 * Sets up a floating action button for dragging: two float holders, created once and starting at
 * zero, go to the touch listener so values it stores persist across events, and a drag listener is
 * attached too.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.jvm.internal.Ref

class FloatingDraggableActionButton(context: Context, attrs: AttributeSet) : FloatingActionButton(context, attrs) {
    init {
        val lastX = Ref.FloatRef()
        lastX.element = 0f
        val lastY = Ref.FloatRef()
        lastY.element = 0f
        setOnTouchListener(DraggableButtonTouchListener(this, lastX, lastY))
        setOnDragListener(FloatingButtonDragListener(this))
    }
}
