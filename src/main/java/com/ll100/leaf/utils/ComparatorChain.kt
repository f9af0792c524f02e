/*
 * Chains comparators: each compare asks them in order and returns the first nonzero result, so
 * later comparators only break ties.
 */
package com.ll100.leaf.utils

import java.util.Comparator

class ComparatorChain<T>(vararg
// 对 Comparator 的操作
                                         private val comparators: Comparator<T>) : Comparator<T> {

    override fun compare(first: T, second: T): Int {
        comparators.forEach { comparator ->
            val result = comparator.compare(first, second)
            if (result != 0) {
                return result
            }
        }
        // With no comparators, or when every comparator ties, the two values count as equal.
        return 0
    }

}
