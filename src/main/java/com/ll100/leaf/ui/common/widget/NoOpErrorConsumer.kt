/*
 * An error consumer that swallows errors from the subscribed stream.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable>{
    override fun accept(t: Throwable?) {
    }
}
