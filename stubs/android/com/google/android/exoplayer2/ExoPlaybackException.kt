// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2

/** Why playback failed. */
class ExoPlaybackException internal constructor(message: String?, cause: Throwable?) : Exception(message, cause)
