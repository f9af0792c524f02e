/*
 * Error handler that discards every error; the SMS countdown uses it.
 */
package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Consumer

internal val ErrorIgnoringConsumer: Consumer<Throwable?> = Consumer { }
