// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2.source

/** Something a player can be given to play. */
interface MediaSource
