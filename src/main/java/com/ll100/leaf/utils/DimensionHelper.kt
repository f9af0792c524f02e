package com.ll100.leaf.utils

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Converts dp to pixels and reads the screen size, for views that size themselves in code.
 */
object DimensionHelper {

    /**
     * Rounds to the nearest pixel: 12dp at density 2.75 gives 33. Negative values stay negative,
     * for decorations that pull items together.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * Width a question is laid out in: pages show questions across the whole screen width.
     */
    fun contentWidth(context: Context): Int {
        return getScreenWidth(context)
    }
}
