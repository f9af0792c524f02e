/*
 * Wraps an ExoPlayer for a single URI or a playlist and reports playback through two
 * PublishSubjects, one for state events and one for position in seconds. loadAudio or loadPlaylist
 * builds a fresh player and returns an Observable that waits one second, attaches a listener,
 * prepares the player, and emits once when it is ready. play starts a 100 ms poll that publishes
 * the position, and pause, playback end and errors stop it. release frees the player and swaps in
 * new subjects, so subscribers must fetch them again through the getters.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.ll100.leaf.model.MediaItemSet

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

class AudioPlayer {
    private var player: SimpleExoPlayer? = null
    private var progressDisposable: Disposable? = null

    /**
     * Both values are in seconds, converted from ExoPlayer's milliseconds by dividing by 1000.
     */
    var duration: Double = 0.0
    var position: Double = 0.0

    /**
     * reset() replaces these subjects, and onPlayerError2 terminates stateSubject.
     */
    private var stateSubject: PublishSubject<PlayerEvent> = PublishSubject.create()
    private var progressSubject: PublishSubject<Double> = PublishSubject.create()

    private var audioUrl: String = ""
    var state = PlayerEvent.PENDING

    var startCallback: (() -> Unit)? = null

    /**
     * Only loadPlaylist sets this.
     */
    var mediaId: String = ""
        private set

    /**
     * The returned Observable emits and completes on STATE_READY. The listener stays attached
     * afterwards, so ended and error events keep being routed. The player must still be set when
     * the one-second timer fires, because the player!! calls throw otherwise.
     */
    private fun preparePlayer(): Observable<Any> {
        return Observable.timer(1, TimeUnit.SECONDS)
            .flatMap {
                    Observable.create<Any> { e ->
                        player!!.addListener(object : Player.EventListener {
                            override fun onPlayerError(error: ExoPlaybackException) {
                                onPlayerError2(error)
                            }

                            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                                if (playbackState == Player.STATE_ENDED) {
                                    onPlaybackEnded()
                                }
                                if (playbackState == Player.STATE_READY) {
                                    // For example, 95500 ms becomes 95.5.
                                    duration = (player!!.duration / 1000.0)
                                    e.onNext(1)
                                    e.onComplete()
                                }
                            }
                        })
                        player!!.prepare()
                    }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread())
                }
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun startProgressTimer(): Disposable {
        // The first tick comes at once, then one every 100 ms, and each tick reads the player's
        // current position.
        return Observable.interval(0, 100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribe {
                position = (player!!.currentPosition / 1000.0)
                progressSubject.onNext(position)
            }
    }

    fun emitState(playerEvent: PlayerEvent) {
        state = playerEvent
        stateSubject.onNext(playerEvent)
    }

    fun onPlaybackEnded() {
        if (progressDisposable != null) {
            progressDisposable!!.dispose()
            // The final value is the full duration, so listeners see the end even between polls.
            // The disposable is not nulled here, and play() checks isDisposed to cover that.
            progressSubject.onNext(player!!.duration / 1000.0)
        }
        emitState(PlayerEvent.ENDED)
    }

    fun onPlayerError2(error: ExoPlaybackException): Boolean {
        progressDisposable?.dispose()
        // Once onError is called, the subject ignores later onNext calls until reset() replaces
        // it.
        stateSubject.onError(AudioPlayerException(error.message ?: ""))
        return true
    }

    fun pause() {
        if (player != null) {
            player!!.playWhenReady = false
            emitState(PlayerEvent.PAUSED)
        }
        if (progressDisposable != null) {
            progressDisposable!!.dispose()
            progressDisposable = null
        }
    }

    fun play() {
        player?.let {
            it.playWhenReady = true
            emitState(PlayerEvent.PLAYING)
            // A new timer starts only if none exists or the old one is disposed, so repeated
            // play() calls never run two polls.
            if (progressDisposable != null) {
                if (progressDisposable!!.isDisposed) {
                    progressDisposable = startProgressTimer()
                }
            } else {
                progressDisposable = startProgressTimer()
            }
            startCallback?.invoke()
        }
    }

    fun loadAudio(context: Context, uri: Uri?): Observable<Any> {
        return if (uri == null) {
            Observable.error(AudioPlayerException("未找到音频文件, 无法播放"))
        } else {
            audioUrl = uri.toString()
            // Any earlier player is replaced without being released, so release() must come first.
            player = SimpleExoPlayer.Builder(context).build()
            val dataSourceFactory =
                DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.ll100.leaf"))
            val mediaSource: ProgressiveMediaSource? =
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                    MediaItem.Builder().setUri(uri).build()
                )
            player!!.setMediaSource(mediaSource!!)
            preparePlayer()
        }
    }

    fun loadPlaylist(context: Context, playlist: MediaItemSet): Observable<Any> {
        val items = playlist.items
        if (items.isEmpty()) {
            return Observable.error(AudioPlayerException("未找到音频文件, 无法播放"))
        } else {
            player = SimpleExoPlayer.Builder(context).build()
            mediaId = playlist.mediaId()
            // Items are queued in list order, each keyed by its item key.
            items.forEach {
                val mediaItem = MediaItem.Builder()
                    .setMediaId(it.buildItemKey())
                    .setUri(it.getAudioUrl())
                    .build()
                player!!.addMediaItem(mediaItem)
            }
            return preparePlayer()
        }
    }

    fun release() {
        if (progressDisposable != null) {
            progressDisposable!!.dispose()
        }
        if (player != null) {
            player!!.stop()
            player!!.release()
        }
        player = null
        progressDisposable = null
        // The new subjects leave earlier subscribers receiving nothing further, without a
        // completion signal.
        reset()
    }

    fun reset() {
        state = PlayerEvent.PENDING
        stateSubject = PublishSubject.create()
        progressSubject = PublishSubject.create()
    }

    /**
     * Rewinds without emitting a state or stopping the progress poll, so polling continues and
     * reports 0.
     */
    fun stop() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.seekTo(0)
        }
    }

    fun getProgressSubject() = progressSubject

    fun getStateSubject() = stateSubject

    fun getAudioUrl() = audioUrl

    fun getPlayer() = player

    fun seekToSeconds(value: Double?) {
        // Converts seconds to milliseconds, for example 2.5 becomes 2500. A null value throws.
        player?.seekTo((value!! * 1000).toLong())
    }

    fun seekToWindow(number: Int, duration: Long) {
        // The offset is taken in seconds within the window at index number.
        player?.seekTo(number, duration * 1000)
    }

}
