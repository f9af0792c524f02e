package com.ll100.leaf.ui.common.widget

import e.a.r.d_2

/**
 * Adapts a Kotlin error lambda to the stream error-consumer interface.
 */
class FunctionConsumer(private val function: (Throwable) -> Unit): d_2<Throwable> {
    override fun accept(it: Throwable) {
        this.function.invoke(it)
    }
}
