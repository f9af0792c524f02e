/*
 * Folds a list left to right using RxJava function types, and averages values mapped from each
 * item. A null list makes reduce return the initial value unchanged.
 */
package com.ll100.leaf.utils

import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

object ListReducer {

    fun <T : Any, R : Any> reduce(list: List<T>?, initialValue: R, action: BiFunction<T, R, R>): R {
        if (list == null) {
            return initialValue
        }

        var nextValue = initialValue
        list.forEach { value ->
            nextValue = action.apply(value, nextValue)
        }
        return nextValue
    }

    fun <T : Any> average(list: List<T>, action: Function<T, Double>): Double {
        if (list.isEmpty()) {
            return 0.0
        }
        // Sums the mapped values and divides by the count, so 2, 4 and 9 give 15/3 = 5.0. An empty
        // list returns 0.0 early instead of NaN.
        return reduce(list, 0.0, AveragingAccumulator(action)) / list.size
    }

    private class AveragingAccumulator<T : Any>(val action: Function<T, Double>) : BiFunction<T, Double, Double> {
        override fun apply(t: T, result: Double): Double {
            return result + action.apply(t)
        }
    }
}
