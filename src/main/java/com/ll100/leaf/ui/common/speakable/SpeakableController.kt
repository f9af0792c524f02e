/*
 * Describes one playable item's control and its progress and playing-state streams.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

interface SpeakableController {
    fun resume()
    fun progressStream(): PublishSubject<Int>
    fun playingStream(): Observable<Boolean>
    fun finish()
    fun pause()
    fun start()
}
