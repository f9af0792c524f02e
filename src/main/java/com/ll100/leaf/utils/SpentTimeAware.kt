package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * A view that counts the seconds spent on its page: startTiming adds one to spentTime every
 * second, stopTiming ends the count and lets the view release what it holds.
 */
interface SpentTimeAware {
    var spentTimeInterval: Disposable?
    var spentTime: Long?

    fun onRelease()

    /**
     * Counts on from the current spentTime (from 0 when unset); a count already running is
     * replaced, so ticks never double up.
     */
    fun startTiming() {
        spentTimeInterval?.dispose()
        spentTimeInterval = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ spentTime = (spentTime ?: 0L) + 1 }, {})
    }

    fun stopTiming() {
        spentTimeInterval?.dispose()
        spentTimeInterval = null
        onRelease()
    }
}
