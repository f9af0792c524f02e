package com.ll100.leaf.utils

import e.a.g_2

object PlayerEvents {
  fun event(audioPlayer: AudioPlayer): g_2<PlayerEvent> {
    // Events are delivered on the scheduler from e.a.p.c.a.a() and stop right after ENDED, which
    // passes EndedPredicate.
    return audioPlayer.stateSubject
        .T(e.a.p.c.a.a())
        .p0(EndedPredicate.instance)
  }

  fun timeUpdate(audioPlayer: AudioPlayer): g_2<Double> {
    // DROP discards progress values the subscriber cannot keep up with.
    return audioPlayer.progressSubject
        .u0(e.a.a.DROP)
        .i()
        .T(e.a.p.c.a.a())
  }

  fun timeUpdateUntilEnded(audioPlayer: AudioPlayer): g_2<Double> {
    // Only the first ENDED is taken, so the progress stream stops once playback ends.
    val ended = filtered(audioPlayer, PlayerEvent.ENDED).n0(1L)
    val timeUpdate = PlayerEvents.timeUpdate(audioPlayer)
    return timeUpdate.o0(ended)
  }

  fun filtered(audioPlayer: AudioPlayer, vararg only: PlayerEvent): g_2<PlayerEvent> {
    return PlayerEvents.event(audioPlayer).G(EventFilter(only))
  }

  private class EndedPredicate private constructor() : e.a.r.g_2<PlayerEvent> {

    override fun test(playerEvent: PlayerEvent): Boolean {
      return playerEvent == PlayerEvent.ENDED
    }

    companion object {
      val instance = EndedPredicate()
    }
  }

  private class EventFilter(
    private val only: Array<out PlayerEvent>
  ) : e.a.r.g_2<PlayerEvent> {

    override fun test(playerEvent: PlayerEvent): Boolean {
      // With no events given, nothing passes.
      return arrayListOf(*only).contains(playerEvent)
    }
  }
}
