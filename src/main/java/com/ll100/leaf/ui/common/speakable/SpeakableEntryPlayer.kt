/*
 * Plays one audio file holding several recorded entries and reports which entry is playing.
 * Entries are sorted by recordTime at construction. start() maps each time update to the index of
 * the entry whose span contains it and emits that index on progress. Progress completes when
 * playback ends or errors. The filtered PLAYING/PAUSED/ENDED events are published but connected
 * only after the audio loads and status emits OK.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject
import kotlin.comparisons.compareValues

class SpeakableEntryPlayer : SpeakablePlayer {

  val sortedEntries: List<RecordingAssessment>
  private val audioPlayer: AudioPlayer
  private val volumeSubject = PublishSubject.create<Double>()
  private val statusSubject = PublishSubject.create<String>()
  private val progressSubject = PublishSubject.create<Int>()
  private val context: Context
  private val uri: Uri
  private val events: ConnectableObservable<PlayerEvent>


  constructor(entries: List<RecordingAssessment>, audioPlayer: AudioPlayer, context: Context, uri: Uri) {
    this.audioPlayer = audioPlayer
    this.context = context
    this.uri = uri

    events = PlayerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
    sortedEntries = entries.sortedWith(RecordTimeComparator())
  }

  private class RecordTimeComparator : Comparator<RecordingAssessment> {
    override fun compare(o1: RecordingAssessment, o2: RecordingAssessment): Int {
      return compareValues(o1.recordTime, o2.recordTime)
    }
  }

  override val duration: Double?
    get() = audioPlayer.duration

  override fun resume() {
    audioPlayer.play()
  }

  override fun pause() {
    audioPlayer.pause()
  }

  override fun start() {
    audioPlayer.release()

    // The time value is also pushed to volumeSubject, so volume() carries the playback position
    // rather than a loudness level.
    PlayerEvents.timeUpdate(audioPlayer).subscribe{ volume ->
      volumeSubject.onNext(volume)

      for ((index, it) in sortedEntries.withIndex()) {
        // Both bounds are strict and the first match wins. For an entry at 2.0 with duration 1.5,
        // only times strictly between 2.0 and 3.5 emit its index; times in gaps emit nothing.
        if (volume > it.recordTime!! && volume < it.recordTime!! + it.recordDuration!!) {
          progressSubject.onNext(index)
          return@subscribe
        }
      }
    }

    PlayerEvents.filtered(audioPlayer, PlayerEvent.ENDED).subscribe({
      progressSubject.onComplete()
    }, {
      progressSubject.onComplete()
    })

    audioPlayer.loadAudio(context, uri).subscribe({
      statusSubject.onNext("OK")
      events.connect()
      audioPlayer.play()
    }, { statusSubject.onError(it) })
  }

  override fun volume(): PublishSubject<Double> {
    return volumeSubject
  }

  override fun events(): ConnectableObservable<PlayerEvent> {
    return events
  }

  override fun progress(): PublishSubject<Int> {
    return progressSubject
  }

  override fun status(): PublishSubject<String> {
    return statusSubject

  }

}
