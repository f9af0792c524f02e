package com.ll100.leaf.utils

import android.content.Context
import android.util.TypedValue

/**
 * Screen sizes and unit conversions in pixels. The dp and screen-width helpers go through
 * DimensionHelper, also reachable from here as ScreenUtils.DimensionHelper.
 */
object ScreenUtils {

    @JvmField
    val DimensionHelper = com.ll100.leaf.utils.DimensionHelper

    @JvmField
    val dimensionHelper = com.ll100.leaf.utils.DimensionHelper

    fun dpToPx(context: Context, dp: Float): Int {
        return DimensionHelper.dpToPx(context, dp)
    }

    fun dp2px(context: Context, dp: Float): Int {
        return DimensionHelper.dpToPx(context, dp)
    }

    fun dip2px(context: Context, dp: Float): Int {
        return DimensionHelper.dpToPx(context, dp)
    }

    fun dp(context: Context, dp: Float): Int {
        return DimensionHelper.dpToPx(context, dp)
    }

    fun getScreenWidth(context: Context): Int {
        return DimensionHelper.getScreenWidth(context)
    }

    fun screenWidth(context: Context): Int {
        return DimensionHelper.getScreenWidth(context)
    }

    fun currentScreenWidthPx(context: Context): Int {
        return DimensionHelper.getScreenWidth(context)
    }

    fun screenHeight(context: Context): Int {
        return DimensionHelper.getScreenHeight(context)
    }

    fun contentWidth(context: Context): Int {
        return DimensionHelper.contentWidth(context)
    }

    /**
     * A text size given in sp, in pixels: it follows the user's font scale as well as the
     * density.
     */
    fun scaledTextSize(context: Context, textSize: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.resources.displayMetrics)
    }

    /**
     * One em of text drawn at textSize sp, in pixels, for sizes written as "1.5em".
     */
    fun emSize(context: Context, textSize: Float): Float {
        return scaledTextSize(context, textSize)
    }

    /**
     * How many cells of cellWidth dp fit across the screen, at least one: a 360dp wide screen
     * holds 6 cells of 55dp.
     */
    fun columnCount(context: Context, cellWidth: Float): Int {
        val metrics = context.resources.displayMetrics
        val screenWidthDp = metrics.widthPixels / metrics.density
        return maxOf(1, (screenWidthDp / cellWidth).toInt())
    }
}
