package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.PlayerEvent
import io.reactivex.Observable

/**
 * One playback of recorded entries over their audio: progress emits the position in seconds,
 * buffer the buffered percentage, state the player state; prepared emits once the audio has
 * loaded, or fails.
 */
interface PlaybackSession {
    fun progress(): Observable<Double>
    fun duration(): Double?
    fun buffer(): Observable<Int>
    fun state(): Observable<PlayerEvent>
    fun prepared(): Observable<String>
    fun start()
    fun pause()
    fun resume()
}
