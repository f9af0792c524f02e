/*
 * Adapts a Kotlin lambda to an RxJava error Consumer.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.Consumer

class FunctionConsumer(private val function: (Throwable) -> Unit): Consumer<Throwable> {
    override fun accept(it: Throwable) {
        this.function.invoke(it)
    }
}
