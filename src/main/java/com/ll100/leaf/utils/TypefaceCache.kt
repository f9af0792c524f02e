/*
 * Memoizes typefaces loaded from app assets, keyed by path in a process-wide table, so repeat
 * lookups reuse the typeface already loaded.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Typeface

import java.util.Hashtable

object TypefaceCache {
    private val typefaceCache: Hashtable<String, Typeface> = Hashtable()

    fun getTypeface(path: String, context: Context): Typeface? {
        var typeface = typefaceCache[path]
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.assets, path)
            typefaceCache[path] = typeface!!
        }
        return typeface!!
    }
}
