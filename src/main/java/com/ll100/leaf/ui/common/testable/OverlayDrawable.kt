/*
 * Bitmap drawable that draws only its overlay drawable, if set, never its own bitmap.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class OverlayDrawable : BitmapDrawable() {
    var overlay: Drawable? = null

    override fun draw(canvas: Canvas) {
        overlay?.draw(canvas)
    }
}
