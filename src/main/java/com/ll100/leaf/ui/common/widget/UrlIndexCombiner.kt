package com.ll100.leaf.ui.common.widget

import e.a.r.b_2

/**
 * Zip pairing: the url passes through, and the int only paces it.
 */
object UrlIndexCombiner: b_2<String, Int, String> {
    override fun a(t1: String, t2: Int): String {
        return t1
    }
}
