/*
 * Discards any error from the playback-ended stream, so that subscription ends silently.
 */
package com.ll100.leaf.ui.student_taught

import io.reactivex.functions.Consumer

object EndedErrorIgnorer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
    }
}
