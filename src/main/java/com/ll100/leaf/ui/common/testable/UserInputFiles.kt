/*
 * Deletes the local audio file recorded for a user's answer.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Answer as UserInput
import com.ll100.leaf.utils.FileUtils

fun UserInput.removeLocalFiles() {
    FileUtils.deleteFileByPath(localAudioUrl)
}
