// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2.source

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

/** A single media file (audio or video), read from start to end. */
class ProgressiveMediaSource private constructor(
    internal val mediaItem: MediaItem,
    /** The User-Agent for remote files, from a DefaultDataSourceFactory. */
    internal val userAgent: String?
) : MediaSource {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(mediaItem: MediaItem): ProgressiveMediaSource =
            ProgressiveMediaSource(mediaItem, (dataSourceFactory as? DefaultDataSourceFactory)?.userAgent)
    }
}
