/*
 * Gives the counterfab library's CounterFab the same drag wiring: zero-initialised shared float
 * holders feed the counter touch listener, and a counter drag listener is attached.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import kotlin.jvm.internal.Ref

class FloatingDraggableActionCounterButton(context: Context, attrs: AttributeSet) : com.andremion.counterfab.CounterFab(context, attrs) {
    init {
        val lastX = Ref.FloatRef()
        lastX.element = 0f
        val lastY = Ref.FloatRef()
        lastY.element = 0f
        setOnTouchListener(CounterButtonTouchListener(this, lastX, lastY))
        setOnDragListener(CounterButtonDragListener(this))
    }
}
