/*
 * A single no-argument hook, onComplete, for signalling that publishing finished.
 */
package com.ll100.leaf.ui.teacher_workout

interface PublishCallback{
    fun onComplete()
}
