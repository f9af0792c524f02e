package com.ll100.leaf.ui.teacher_workout

import io.reactivex.functions.Consumer

/**
 * Adapts a Kotlin lambda to the io.reactivex.functions.Consumer interface, so each accepted value is passed
 * straight to function.
 */
class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(wrapper: T) {
        function(wrapper)
    }
}
