package com.ll100.leaf.utils

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import e.a.ObservableEmitter

/**
 * Bridges ffmpeg callbacks to the emitter: one failure becomes an error, and success emits a
 * single 0 and then completes.
 */
class FfmpegCallback(private val subscriber: ObservableEmitter<Any>) : ExecuteBinaryResponseHandler() {

    override fun b(s: String?) {
        // A null message still produces an exception, just one with no text.
        subscriber.a(RuntimeException(s))
    }

    override fun d(s: String?) {
        subscriber.c(0)
        subscriber.onComplete()
    }

}
