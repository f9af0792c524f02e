/*
 * Keeps per-index state for a fixed-size set of recordings: a slot for each index's SpeechResult
 * and a count of failed attempts. combineM4a joins every item's PCM file, in index order, into a
 * temp .pcm file in recordingDir. It then transcodes that file into a temp .m4a through the
 * companion's converter. cleanup deletes both temp files and each item's PCM file, and reset runs
 * cleanup before replacing both arrays with new ones of the same size. Index-based methods expect
 * an index from 0 to size - 1.
 */
package com.ll100.leaf.vendor.speech

import android.os.Build
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.utils.AacTranscoder
import com.ll100.leaf.utils.AudioTaskConfig
import com.ll100.leaf.utils.FfmpegAudioEncoder
import com.ll100.leaf.utils.FileUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable

class RecordSession(private val size: Int, var recordingDir: File) : Serializable, Mappable {

  companion object {

    /**
     * Devices on API level 18 or later get AacTranscoder; older ones fall back to the FFmpeg-based
     * encoder.
     */
    fun createConverter(ffmpeg: FFmpeg): AudioTaskConfig {
      return if (Build.VERSION.SDK_INT >= 18) AacTranscoder() else FfmpegAudioEncoder(ffmpeg)
    }

    /**
     * Every value the converter's result stream emits is mapped to the constant "OK", so callers
     * learn only completion or failure.
     */
    fun convertToM4a(ffmpeg: FFmpeg, sourcePath: String, targetPath: String): Observable<String> =
        createConverter(ffmpeg).also {
          it.sampleRate = 16000
          it.channels = 1
          it.outputSampleRate = 22000
          it.sourceFilePath = sourcePath
          it.targetFilePath = targetPath
        }.createResultStream().map(ConstantOkMapper)

    private object ConstantOkMapper : Function<Any, String> {
      override fun apply(t: Any): String = "OK"
    }

  }

  var items = arrayOfNulls<SpeechResult>(size)
  var failedTimes = IntArray(size)

  var mergedRecordFile: File? = null
  var cachedRecordFile: File? = null

  fun reset() {
    cleanup()
    this.items = arrayOfNulls(size)
    this.failedTimes = IntArray(size)
  }

  fun increaseFailedTime(index: Int) {
    this.failedTimes[index]++
  }

  fun putItem(index: Int, item: SpeechResult) {
    this.items[index] = item
  }

  fun getItem(index: Int): SpeechResult? = items[index]

  fun getItemScore(index: Int): Double? = items[index]?.score

  fun getFailedTime(index: Int): Int = failedTimes[index]

  fun toEntryHash(index: Int, position: String): Map<String, Any> {
    val item = this.items[index]
    val score = item?.score
    return mapOf(
        "origin_position" to position,
        "score" to score!!,
        "details" to item!!.speakableDetails
    )
  }

  @Throws(IOException::class)
  fun combineM4a(ffmpeg: FFmpeg): Observable<String> {
    mergedRecordFile = FileUtils.createTempFileIn(".pcm", recordingDir)
    cachedRecordFile = FileUtils.createTempFileIn(".m4a", recordingDir)

    // Files are appended back to back with no separator. The first index whose item or PCM file is
    // missing ends the method with an error Observable rather than a thrown exception.
    val mergeWriter = FileOutputStream(mergedRecordFile!!.absolutePath)
    (0..size - 1).forEach {
      val record = getItem(it)?.tmpPcmFile
      if (record != null) {
        val stream = FileInputStream(record)
        stream.copyTo(mergeWriter, 524288)
        stream.close()
      } else {
        return Observable.error(LeafException("录音有误, 请重新跟读!"))
      }
    }
    mergeWriter.close()

    val sourcePath = mergedRecordFile!!.absolutePath
    val targetPath = cachedRecordFile!!.absolutePath
    return convertToM4a(ffmpeg, sourcePath, targetPath)
  }

  fun cleanup() {
    cachedRecordFile?.delete()
    mergedRecordFile?.delete()
    items.forEach { it?.tmpPcmFile?.delete() }
  }
}
