/*
 * Holds the sample rates, channel count and source and target file paths for an audio task, whose
 * subclass supplies the result stream.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable

abstract class AudioTaskConfig {
  var sampleRate: Int = 16000
  var channels: Int = 1
  var outputSampleRate: Int = 22000
  lateinit var sourceFilePath: String
  lateinit var targetFilePath: String

  abstract fun createResultStream(): Observable<Any>
}
