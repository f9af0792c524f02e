package com.ll100.leaf.ui.teacher_workout

/**
 * Adapts a Kotlin lambda to the e.a.r.d_2 consumer interface, so each accepted value is passed
 * straight to function.
 */
class FunctionConsumer<T>(private val function: (T) -> Unit) : e.a.r.d_2<T> {
    override fun accept(wrapper: T) {
        function(wrapper)
    }
}
