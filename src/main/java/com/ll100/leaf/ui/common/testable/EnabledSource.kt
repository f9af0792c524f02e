/*
 * Enabled-state source whose default stream emits true once, then completes.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.Observable

interface EnabledSource {
    fun observeEnabled(): Observable<Boolean> {
        return Observable.just(true)
    }
}
