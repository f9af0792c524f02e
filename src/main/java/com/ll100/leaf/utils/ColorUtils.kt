/*
 * Provides static color helpers. darken and lighten scale the HSV value channel, getPrimaryColor
 * reads the theme's colorPrimary, and colorFromName derives a stable hue from a string.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Color
import android.util.TypedValue

import com.ll100.bang_math.R

import java.security.MessageDigest

class ColorUtils {
    companion object {
        fun darken(color: Int, fraction: Float) : Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // A fraction of 0.2 multiplies the value by 0.8. lighten divides by 0.8 instead, so
            // 0.5 becomes 0.625, and HSVToColor pins results that fall out of range.
            hsv[2] *= 1 - fraction
            return Color.HSVToColor(hsv)
        }

        fun lighten(color: Int, fraction: Float) : Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            hsv[2] /= 1 - fraction
            return Color.HSVToColor(hsv)
        }

        fun getPrimaryColor(context: Context): Int {
            val typedValue = TypedValue()
            val theme = context.theme
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            return typedValue.data
        }

        fun colorFromName(name: String): Int {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(name.toByteArray())

            // The first two digest bytes form a number from 0 to 65535, which is scaled to a hue
            // from 0 to 360. For example, 0x80 and 0x00 give 32768, a hue of about 180. Saturation
            // and lightness come from the fixed base color, so only the hue varies with the name.
            val hash = ((digest[0].toInt() and 0xff) * 256) + (digest[1].toInt() and 0xff)
            val hue = hash.toFloat() / 65535 * 360

            val to = FloatArray(3)
            androidx.core.graphics.ColorUtils.colorToHSL(Color.parseColor("#96AED3"), to)
            to[0] = hue
            return androidx.core.graphics.ColorUtils.HSLToColor(to)
        }
    }
}
