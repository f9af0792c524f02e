/*
 * Discards any time-update stream error, leaving that subscription to end silently.
 */
package com.ll100.leaf.ui.student_taught

import io.reactivex.functions.Consumer

object TimeUpdateErrorIgnorer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
    }
}
