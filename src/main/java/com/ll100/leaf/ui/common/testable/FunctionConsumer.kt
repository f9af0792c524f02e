/*
 * Adapts a Kotlin function to an RxJava Consumer, passing each value through unchanged.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val function: (Any?) -> Unit) : Consumer<Any?> {

    override fun accept(o: Any?) {
        function(o)
    }
}
