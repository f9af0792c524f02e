// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2.upstream

/** Reads media data; here only the type its factories have. */
interface DataSource {
    /** Makes data sources; media sources take one. */
    interface Factory
}
