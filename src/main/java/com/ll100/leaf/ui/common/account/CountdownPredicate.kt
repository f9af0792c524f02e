package com.ll100.leaf.ui.common.account

import e.a.r.g_2

/**
 * Fails once the tick exceeds 60, which ends the countdown.
 */
internal object CountdownPredicate : g_2<Long> {
    override fun test(second: Long): Boolean {
        return second > 60
    }
}
