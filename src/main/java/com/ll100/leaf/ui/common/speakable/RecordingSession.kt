/*
 * Contract for an active recording that can be stopped and exposes progress and volume streams.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.subjects.PublishSubject

interface RecordingSession {
  fun stop()
  fun progress(): PublishSubject<Int>
  fun volume(): PublishSubject<Double>
}
