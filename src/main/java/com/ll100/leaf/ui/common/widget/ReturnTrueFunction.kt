package com.ll100.leaf.ui.common.widget

import e.a.r.f_2

/**
 * Maps any load result to true, marking it as loaded.
 */
object ReturnTrueFunction: f_2<Any, Boolean> {
    override fun apply(t: Any): Boolean {
        return true
    }
}
