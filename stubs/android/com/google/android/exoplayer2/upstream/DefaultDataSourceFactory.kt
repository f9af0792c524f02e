// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2.upstream

import android.content.Context

/** Reads local files, assets and content as well as http(s) addresses, sending [userAgent] to servers. */
class DefaultDataSourceFactory(context: Context, internal val userAgent: String?) : DataSource.Factory {
    internal val context: Context = context.applicationContext ?: context
}
