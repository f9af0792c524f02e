/*
 * Its default methods drive a one-second tick on the main thread. Each tick passes the tick count
 * to setSpentTime, then calls onTimerTick. With a countdown set, the timer instead cancels itself
 * and calls onFinished once time runs out.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

interface SpentTimer {
    var spentTimeInterval: Disposable?

    fun setSpentTime(spentTime: Long?)

    fun onTimerTick()

    fun resetAndStartSpentTimer(coundDownSeconds: Int = 0, onFinished: (() -> Unit)? = null) {
        // Disposes any previous interval so that two timers never tick together.
        cancelSpentTimer()
        spentTimeInterval = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ milliseconds ->
                setSpentTime(milliseconds)
                if (coundDownSeconds != 0) {
                    // The value counts ticks from 0 and is not milliseconds. With a countdown of
                    // 3, ticks 0 to 2 call onTimerTick, and tick 3, four seconds in, finishes.
                    val leftSeconds = coundDownSeconds - milliseconds
                    if (leftSeconds > 0) {
                        onTimerTick()
                    } else {
                        cancelSpentTimer()
                        onFinished?.invoke()
                    }
                } else {
                    onTimerTick()
                }
            }, {})
    }

    fun cancelSpentTimer() {
        spentTimeInterval?.dispose()
    }

}
