/*
 * Maps any emission to true and discards its value.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.Function

object ReturnTrueFunction: Function<Any, Boolean> {
    override fun apply(t: Any): Boolean {
        return true
    }
}
