package com.ll100.leaf.ui.common.widget

import e.a.r.d_2

/**
 * Swallows errors so that a failing progress stream does not crash the app.
 */
object NoOpErrorConsumer : d_2<Throwable>{
    override fun accept(t: Throwable?) {
    }
}
