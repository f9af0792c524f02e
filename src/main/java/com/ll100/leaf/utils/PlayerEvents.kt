/*
 * Turns an AudioPlayer's state and progress subjects into RxJava streams delivered on the main
 * thread. event reads the state subject lazily and ends after ENDED. filtered narrows that stream
 * to the chosen states. timeUpdateUntilEnded uses the first ENDED from filtered to end the
 * progress stream.
 */
package com.ll100.leaf.utils

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate

object PlayerEvents {
  fun event(audioPlayer: AudioPlayer): Observable<PlayerEvent> {
    // Events are delivered on the scheduler from AndroidSchedulers.mainThread() and stop right after ENDED, which
    // passes EndedPredicate.
    // The player's subject is read on subscription: a release() before then replaces it.
    return Observable.defer { audioPlayer.getStateSubject() }
        .observeOn(AndroidSchedulers.mainThread())
        .takeUntil(EndedPredicate.instance)
  }

  /**
   * Unlike event, the progress subject is fetched when this is called, not when the stream is
   * subscribed.
   */
  fun timeUpdate(audioPlayer: AudioPlayer): Observable<Double> {
    return audioPlayer.getProgressSubject()
        .toFlowable(BackpressureStrategy.DROP)
        .toObservable()
        .observeOn(AndroidSchedulers.mainThread())
  }

  /**
   * If ENDED never arrives, the progress stream keeps running for as long as the progress subject
   * does.
   */
  fun timeUpdateUntilEnded(audioPlayer: AudioPlayer): Observable<Double> {
    val ended = filtered(audioPlayer, PlayerEvent.ENDED).take(1L)
    val timeUpdate = PlayerEvents.timeUpdate(audioPlayer)
    return timeUpdate.takeUntil(ended)
  }

  /**
   * Passing no states gives a stream that emits nothing but still completes after ENDED.
   */
  fun filtered(audioPlayer: AudioPlayer, vararg only: PlayerEvent): Observable<PlayerEvent> {
    return PlayerEvents.event(audioPlayer).filter(EventFilter(only))
  }

  private class EndedPredicate private constructor() : Predicate<PlayerEvent> {

    override fun test(playerEvent: PlayerEvent): Boolean {
      return playerEvent == PlayerEvent.ENDED
    }

    companion object {
      val instance = EndedPredicate()
    }
  }

  private class EventFilter(
    private val only: Array<out PlayerEvent>
  ) : Predicate<PlayerEvent> {

    /**
     * The array is copied into a list on every test, and duplicate states in only have no effect.
     */
    override fun test(playerEvent: PlayerEvent): Boolean {
      return arrayListOf(*only).contains(playerEvent)
    }
  }
}
