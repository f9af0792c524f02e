/*
 * Plays one clip of a shared AudioPlayer, identified by a start time and a duration, and turns the
 * player's position updates into a 0–100 progress stream. The clip finishes when progress reaches
 * 100, when the player reports ENDED, or when finish is called. In each case the itemComplete
 * getter emits 100, completes the stream and disposes the position subscription. start must run
 * before finish, because completion disposes the subscription that start stores.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class PlaybackController(speakableItem: MediaClip, private val audioPlayer: AudioPlayer) : SpeakableController {
    private val speakableItem: MediaClip
    private val progressSubject: PublishSubject<Int>
    private val playingEvents: Observable<Boolean>
    private var disposable: Disposable? = null
    /**
     * Reading this property is an action rather than a value: it emits 100, completes the stream
     * and disposes the position subscription.
     */
    private val itemComplete: Unit
        private get() {
            progressSubject.onNext(100)
            progressSubject.onComplete()
            disposable!!.dispose()
        }

    override fun resume() {
        audioPlayer.play()
    }

    override fun progressStream(): PublishSubject<Int> {
        return progressSubject
    }

    override fun playingStream(): Observable<Boolean> {
        return playingEvents
    }

    override fun finish() {
        // Seeks to the clip's end, time plus duration, so the player is left at the end of the
        // clip.
        audioPlayer.seekToSeconds(speakableItem.time!! + speakableItem.duration!!)
        audioPlayer.pause()
        itemComplete
    }

    override fun pause() {
        audioPlayer.pause()
    }

    override fun start() {
        disposable = PlayerEvents.timeUpdate(audioPlayer).subscribe( { position ->
            val progress = (Math.max(position - speakableItem.time!!, 0.toDouble()) / speakableItem.duration!! * 100).toInt()
            // With time 10 and duration 4, position 12 gives 50, position 9 is clamped to 0, and
            // position 14 reaches 100, which pauses the player and completes.
            if (progress < 100) {
                progressSubject.onNext(progress)
            } else {
                audioPlayer.pause()
                itemComplete
            }
        })
        // Only the first ENDED event is taken; an error on it is passed on to the progress stream.
        PlayerEvents.filtered(audioPlayer, PlayerEvent.ENDED).take(1).subscribe({ endEvent -> itemComplete }, { throwable -> progressSubject.onError(throwable) })
        audioPlayer.play()
    }

    init {
        this.speakableItem = speakableItem
        progressSubject = PublishSubject.create()
        // Keeps only PLAYING and PAUSED, mapped to true and false.
        playingEvents = PlayerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED).map { event -> event === PlayerEvent.PLAYING }
    }
}
