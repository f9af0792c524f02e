/*
 * Tracks the upload status of one Answer, which can be linked to an earlier item for the same
 * work.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Answer
import java.util.Date

class UploadItem(val userInput: Answer) {
    enum class UploadStatus {
        pending, uploading, uploaded, failed, retry
    }

    var status: UploadStatus = UploadStatus.pending
    private var previous: UploadItem? = null

    fun resolveLatest(): UploadItem {
        // Example chain C(retry) → B(retry) → A(uploaded): C defers to B, B's predecessor is not
        // pending so B defers to A, and A is not in retry, so A is returned.
        return if (status != UploadStatus.retry || previous?.status == UploadStatus.pending) {
            this
        } else previous?.resolveLatest() ?: this
    }

    val revision: Int
        get() = userInput.revision
    val questionInputId: Long
        get() = userInput.questionInputId

    fun attachPrevious(item: UploadItem?) {
        previous = item
    }

    fun recordDate(date: Date) {

    }

    fun recordError(e: Throwable) {
    }
}
