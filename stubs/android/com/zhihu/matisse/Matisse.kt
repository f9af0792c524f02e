// Stand-in for Matisse (not served by any registry): the members this app calls.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.lang.ref.WeakReference

/** Entry point of the image picker: configure a selection from an activity, read what was picked. */
class Matisse private constructor(activity: Activity) {

    private val activityRef = WeakReference(activity)

    internal val activity: Activity?
        get() = activityRef.get()

    /** Starts configuring a selection limited to [mimeTypes]. */
    fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean): SelectionCreator =
        SelectionCreator(this, mimeTypes, mediaTypeExclusive)

    companion object {
        /** The result key under which the picker returns the chosen content URIs. */
        internal const val EXTRA_RESULT_SELECTION = "com.zhihu.matisse.extra_result_selection"

        fun from(activity: Activity): Matisse = Matisse(activity)

        /** The URIs the picker returned in [data]; empty when it returned none. */
        fun obtainResult(data: Intent?): List<Uri> =
            data?.getParcelableArrayListExtra<Uri>(EXTRA_RESULT_SELECTION) ?: emptyList()
    }
}
