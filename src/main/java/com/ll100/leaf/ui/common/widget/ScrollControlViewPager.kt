/*
 * A ViewPager whose swiping can be turned off at runtime.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 可以控制 scroll 的 ViewPager
 */
class ScrollControlViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
	/**
	 * When false, both touch methods return false without calling the base, so the pager neither
	 * intercepts nor handles touches.
	 */
	var pagingEnabled: Boolean = true

	override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
		return if (this.pagingEnabled) super.onInterceptTouchEvent(event) else false
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		return if (this.pagingEnabled) super.onTouchEvent(event) else false
	}
}
