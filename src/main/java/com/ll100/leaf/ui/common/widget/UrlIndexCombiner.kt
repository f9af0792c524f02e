/*
 * A zip combiner that keeps the url and drops the pacing value.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.BiFunction

object UrlIndexCombiner: BiFunction<String, Int, String> {
    override fun apply(t1: String, t2: Int): String {
        return t1
    }
}
