// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays a list of media items, one after the other, through android.media.MediaPlayer: local
 * files, content: addresses, assets (file:///android_asset/... or asset:///...) and http(s)
 * addresses. Use it from one thread with a Looper (the main thread); listeners are told on it.
 *
 * [prepare] prepares the current item (state BUFFERING, then READY); while READY it plays
 * whenever [playWhenReady] is true. At the end of an item the next one is prepared and played;
 * after the last the state is ENDED until a seek. A failure reaches the listeners'
 * onPlayerError and leaves the player IDLE.
 */
class SimpleExoPlayer private constructor(context: Context) : Player {

    class Builder(private val context: Context) {
        fun build(): SimpleExoPlayer = SimpleExoPlayer(context)
    }

    private class Entry(val item: MediaItem, val userAgent: String?)

    private val context: Context = context.applicationContext ?: context
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.EventListener>()
    private val playlist = ArrayList<Entry>()
    private var index = 0

    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var playbackState = Player.STATE_IDLE
    private var pendingSeekMs = 0L
    private var released = false

    /** Whether to play as soon as (and as long as) the player is READY. */
    var playWhenReady: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            applyPlayWhenReady()
            notifyStateChanged()
        }

    /** The current item's length in milliseconds, or C.TIME_UNSET while it is not known. */
    val duration: Long
        get() {
            val player = mediaPlayer
            if (!prepared || player == null) return TIME_UNSET
            val value = player.duration
            return if (value < 0) TIME_UNSET else value.toLong()
        }

    /** The position in the current item in milliseconds. */
    val currentPosition: Long
        get() {
            val player = mediaPlayer
            return if (prepared && player != null) player.currentPosition.toLong() else pendingSeekMs
        }

    val currentMediaItem: MediaItem?
        get() = playlist.getOrNull(index)?.item

    fun addListener(listener: Player.EventListener) {
        listeners.addIfAbsent(listener)
    }

    /** Replaces the list with the source's one item. */
    fun setMediaSource(mediaSource: MediaSource) {
        val source = mediaSource as ProgressiveMediaSource
        releaseMediaPlayer()
        playlist.clear()
        playlist.add(Entry(source.mediaItem, source.userAgent))
        index = 0
        pendingSeekMs = 0
        setState(Player.STATE_IDLE)
    }

    /** Adds the item at the end of the list. */
    fun addMediaItem(mediaItem: MediaItem) {
        playlist.add(Entry(mediaItem, null))
    }

    fun prepare() {
        check(!released) { "The player was released" }
        if (playlist.isEmpty()) {
            setState(Player.STATE_ENDED)
            return
        }
        if (playbackState == Player.STATE_IDLE) {
            prepareCurrent()
        }
    }

    fun seekTo(positionMs: Long) {
        seekTo(index, positionMs)
    }

    fun seekTo(windowIndex: Int, positionMs: Long) {
        if (windowIndex !in playlist.indices) return
        val position = positionMs.coerceAtLeast(0)
        if (windowIndex != index) {
            index = windowIndex
            pendingSeekMs = position
            if (playbackState != Player.STATE_IDLE) {
                prepareCurrent()
            }
            return
        }
        val player = mediaPlayer
        if (prepared && player != null) {
            player.seekTo(position.toInt())
            if (playbackState == Player.STATE_ENDED) {
                setState(Player.STATE_READY)
            }
            applyPlayWhenReady()
        } else {
            pendingSeekMs = position
        }
    }

    /** Stops playing and frees the media; [prepare] starts again from the same position. */
    fun stop() {
        pendingSeekMs = currentPosition
        releaseMediaPlayer()
        setState(Player.STATE_IDLE)
    }

    fun release() {
        releaseMediaPlayer()
        listeners.clear()
        released = true
        playbackState = Player.STATE_IDLE
    }

    // ---- MediaPlayer ----

    private fun prepareCurrent() {
        releaseMediaPlayer()
        val entry = playlist[index]
        val player = MediaPlayer()
        mediaPlayer = player
        setState(Player.STATE_BUFFERING)
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            setDataSource(player, entry)
            player.setOnPreparedListener { prepared(it) }
            player.setOnCompletionListener { completed(it) }
            player.setOnErrorListener { failedPlayer, what, extra ->
                if (failedPlayer === mediaPlayer) {
                    fail(ExoPlaybackException("MediaPlayer error $what ($extra)", null))
                }
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            // Told after this call returns, as a failure while preparing would be.
            handler.post {
                if (player === mediaPlayer) {
                    fail(ExoPlaybackException(e.message ?: e.toString(), e))
                }
            }
        }
    }

    private fun setDataSource(player: MediaPlayer, entry: Entry) {
        val uri = entry.item.uri ?: throw IllegalArgumentException("The media item has no address")
        val assetPath = assetPath(uri)
        when {
            assetPath != null -> context.assets.openFd(assetPath).use {
                player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            uri.scheme == "http" || uri.scheme == "https" -> {
                val headers = HashMap<String, String>()
                entry.userAgent?.let { headers["User-Agent"] = it }
                player.setDataSource(context, uri, headers)
            }
            uri.scheme == null -> player.setDataSource(uri.toString())
            else -> player.setDataSource(context, uri)
        }
    }

    private fun assetPath(uri: Uri): String? {
        val path = uri.path ?: return null
        return when {
            uri.scheme == "asset" -> path.removePrefix("/")
            uri.scheme == "file" && path.startsWith(ANDROID_ASSET) -> path.removePrefix(ANDROID_ASSET)
            else -> null
        }
    }

    private fun prepared(player: MediaPlayer) {
        if (player !== mediaPlayer) return
        prepared = true
        if (pendingSeekMs > 0) {
            player.seekTo(pendingSeekMs.toInt())
            pendingSeekMs = 0
        }
        setState(Player.STATE_READY)
        applyPlayWhenReady()
    }

    private fun completed(player: MediaPlayer) {
        if (player !== mediaPlayer) return
        if (index < playlist.size - 1) {
            index++
            pendingSeekMs = 0
            prepareCurrent()
        } else {
            setState(Player.STATE_ENDED)
        }
    }

    private fun fail(error: ExoPlaybackException) {
        releaseMediaPlayer()
        for (listener in listeners) {
            listener.onPlayerError(error)
        }
        setState(Player.STATE_IDLE)
    }

    private fun applyPlayWhenReady() {
        val player = mediaPlayer ?: return
        if (!prepared || playbackState != Player.STATE_READY) return
        if (playWhenReady && !player.isPlaying) {
            player.start()
        } else if (!playWhenReady && player.isPlaying) {
            player.pause()
        }
    }

    private fun releaseMediaPlayer() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        prepared = false
        player.setOnPreparedListener(null)
        player.setOnCompletionListener(null)
        player.setOnErrorListener(null)
        try {
            player.reset()
        } catch (e: IllegalStateException) {
            // Released anyway below.
        }
        player.release()
    }

    private fun setState(state: Int) {
        if (state == playbackState) return
        playbackState = state
        notifyStateChanged()
    }

    private fun notifyStateChanged() {
        for (listener in listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState)
        }
    }

    private companion object {
        /** The value of C.TIME_UNSET. */
        const val TIME_UNSET = Long.MIN_VALUE + 1
        const val ANDROID_ASSET = "/android_asset/"
    }
}
