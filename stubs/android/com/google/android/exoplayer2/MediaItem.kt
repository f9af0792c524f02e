// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2

import android.net.Uri

/** One thing to play: where it is, and an id for the app (the address when none is given). */
class MediaItem private constructor(
    @JvmField val mediaId: String,
    internal val uri: Uri?
) {
    class Builder {
        private var mediaId: String? = null
        private var uri: Uri? = null

        fun setMediaId(mediaId: String?): Builder {
            this.mediaId = mediaId
            return this
        }

        fun setUri(uri: Uri?): Builder {
            this.uri = uri
            return this
        }

        fun setUri(uri: String?): Builder = setUri(uri?.let { Uri.parse(it) })

        fun build(): MediaItem = MediaItem(mediaId ?: uri?.toString() ?: "", uri)
    }
}
