/*
 * Bridges FFmpeg's result callbacks to an Rx emitter: success emits a single 0 and completes, and
 * failure errors with FFmpeg's output as the message.
 */
package com.ll100.leaf.utils

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import io.reactivex.ObservableEmitter

class FfmpegCallback(private val subscriber: ObservableEmitter<Any>) : ExecuteBinaryResponseHandler() {

    override fun onFailure(s: String?) {
        subscriber.onError(RuntimeException(s))
    }

    override fun onSuccess(s: String?) {
        subscriber.onNext(0)
        subscriber.onComplete()
    }

}
