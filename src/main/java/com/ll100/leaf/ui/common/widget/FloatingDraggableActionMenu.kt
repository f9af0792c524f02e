/*
 * Lets the user drag a closed floating action menu around its parent without losing taps. The
 * touch handling is split in two steps. onInterceptTouchEvent records the finger's start on
 * ACTION_DOWN and takes over the gesture once the finger moves past the touch slop. After that,
 * onTouchEvent moves the menu by changing its translation. The two steps share the down position,
 * the starting translation and the dragging flag. While the menu is open, every event goes
 * straight to FloatingActionMenu.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

/**
 * Floating action menu that can be dragged out of the way while it is closed; a short tap still
 * opens it.
 */
class FloatingDraggableActionMenu(context: Context, attrs: AttributeSet) : FloatingActionMenu(context, attrs) {
    /**
     * Distance in pixels, scaled for the screen density, that a finger must travel before the
     * gesture counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var dragging = false

    fun addActionButton(button: FloatingActionButton) {
        addMenuButton(button)
    }

    fun closeMenu(animate: Boolean) {
        close(animate)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (isOpened) {
            return super.onInterceptTouchEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used because the view moves under the finger;
                // view-local coordinates would shift with every translation step.
                downRawX = event.rawX
                downRawY = event.rawY
                startTranslationX = translationX
                startTranslationY = translationY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Taking over the gesture after the slop keeps the menu button from clicking.
                if (Math.hypot((event.rawX - downRawX).toDouble(), (event.rawY - downRawY).toDouble()) > touchSlop) {
                    dragging = true
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) {
            return super.onTouchEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> moveTo(
                startTranslationX + event.rawX - downRawX,
                startTranslationY + event.rawY - downRawY
            )
            // Clearing the flag sends the next gesture back to the normal tap handling until it
            // passes the slop again.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    /**
     * The menu stays inside its parent, so it cannot be dragged off screen.
     */
    private fun moveTo(x: Float, y: Float) {
        val parentView = parent as? View ?: return
        // For example, with left = 100, right = 300 and a parent width of 1080, translationX stays
        // in [-100, 780], so the menu's edges stay on the parent's edges.
        translationX = x.coerceIn(-left.toFloat(), (parentView.width - right).toFloat())
        translationY = y.coerceIn(-top.toFloat(), (parentView.height - bottom).toFloat())
    }
}
