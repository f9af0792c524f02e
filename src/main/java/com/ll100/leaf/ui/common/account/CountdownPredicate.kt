/*
 * Ends the SMS countdown once the tick count passes 60.
 */
package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Predicate

internal object CountdownPredicate : Predicate<Long> {
    override fun test(second: Long): Boolean {
        return second > 60
    }
}
