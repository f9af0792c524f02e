/*
 * Contract for a player that can be started, paused and resumed, exposing volume, entry progress,
 * status and a connectable stream of player events.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.PlayerEvent
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject

interface SpeakablePlayer {
  val duration: Double?
  fun resume()
  fun pause()
  fun start()
  fun volume(): PublishSubject<Double>
  fun events(): ConnectableObservable<PlayerEvent>
  fun progress(): PublishSubject<Int>
  fun status(): PublishSubject<String>
}
