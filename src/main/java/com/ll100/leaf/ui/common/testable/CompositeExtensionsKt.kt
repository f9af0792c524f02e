/*
 * Registers this disposable with the composite, which disposes it alongside the rest.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addToComposite(composite: CompositeDisposable) {
    composite.add(this)
}
