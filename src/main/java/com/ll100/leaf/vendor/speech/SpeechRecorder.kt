/*
 * Records speech to a temp WAV file, has it evaluated and emits the parsed SpeechResult. evaluate
 * only builds the Observable: subscribing creates a fresh LingoRecorder and starts recording,
 * volume readings go to the status listener, and stopRecording ends the recording. On stop, the
 * WAV header is stripped into a .pcm file, the listener is told, and SpeechEvaluator scores the
 * PCM. Its JSON reply becomes a SpeechResult whose scores are converted with the given precision.
 * The listener must be set, and a subscription must have started, before recording stops.
 */
package com.ll100.leaf.vendor.speech

import android.content.Context
import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GsonHelper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.json.JSONObject

class SpeechRecorder(val context: Context, private val recordingDir: File) {
  companion object WavConverter {

    /**
     * Reads the fmt chunk length at byte 16 to find where samples begin: a 16-byte chunk puts data
     * at byte 44 (20 read plus 24 skipped), and any other length is treated as 18, putting data at
     * 46. The .pcm file is written beside the WAV under the same base name.
     */
    fun convertToPcm(recordFilePath: String): String {
      val wavFile = File(recordFilePath)
      val pcmFile = File(wavFile.parentFile, wavFile.nameWithoutExtension + ".pcm")

      val byteArray = ByteArray(4)

      val fileInputStream = FileInputStream(wavFile)
      fileInputStream.skip(16)
      fileInputStream.read(byteArray)
      // The fmt chunk length decides how much header remains before the PCM data
      val chunkLength = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).int
      if (chunkLength == 16) {
        fileInputStream.skip(24)
      } else {
        fileInputStream.skip(26)
      }
      FileUtils.copyStream(fileInputStream, FileOutputStream(pcmFile))

      return pcmFile.absolutePath
    }
  }

  /**
   * Callbacks for the UI; onRecordingStopped fires after PCM conversion but before evaluation
   * starts.
   */
  interface SpeechStatusListener {
    fun onVolumeChanged(volume: Double)
    fun onRecordingStopped()
  }

  /**
   * Assigned anew on each subscription, so stopRecording reaches only the latest recorder and
   * throws if none has been created.
   */
  lateinit var lingoRecorder: LingoRecorder
  private var statusListener: SpeechStatusListener? = null

  fun setSpeechStatusListener(speechStatusListener: SpeechStatusListener) {
    this.statusListener = speechStatusListener
  }

  /**
   * A failure creating the temp WAV becomes an error Observable rather than a thrown exception.
   */
  fun evaluate(englishContent: String, age: Int, precision: BigDecimal, subjectCode: String): Observable<SpeechResult> {
    return try {
      val recordingFile = FileUtils.createTempFileIn(".wav", recordingDir)
      createObservable(englishContent, recordingFile, age, precision, subjectCode)
    } catch (e: IOException) {
      Observable.error(e)
    }
  }

  private fun createObservable(
      englishContent: String,
      recordingFile: File,
      age: Int,
      precision: BigDecimal,
      subjectCode: String
  ) = Observable.create<SpeechResult> { subscriber ->
    lingoRecorder = LingoRecorder()
    lingoRecorder.setOnRecordStopListener(
        object : LingoRecorder.OnRecordStopListener {
          override fun onRecordStop(throwable: Throwable?, lingoResult: LingoRecorder.OnRecordStopListener.Result) {
            if (throwable != null) {
              subscriber.onError(throwable)
              return
            }
            val pcmFilePath = WavConverter.convertToPcm(lingoResult.getOutputFilePath())
            statusListener!!.onRecordingStopped()

            // English content is sent to SpeechEvaluator as "para.eval"; every other subject code
            // gets "para.eval.cn".
            val type = if (subjectCode == "english") "para.eval" else "para.eval.cn"
            SpeechEvaluator(context).evaluate(
                type,
                englishContent, 0,
                pcmFilePath,
                age
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { throwable ->
                  when (throwable) {
                    is NotEnoughDataException -> Observable.just(JSONObject().put("errId", 53001).put("error", throwable.message).toString())
                    else -> Observable.error<String>(throwable)
                  }
                })
                .subscribe(Consumer { json ->
                  val skError = SkEgnError(json)
                  // NotEnoughDataException arrives here as errId 53001 through onErrorResumeNext.
                  // That case still emits a result, which has no parsed sentences, so generate
                  // scores it 0.0 while keeping the PCM file. Other engine errors end the stream.
                  if (skError.isError()) {
                    if (skError.errId == 53001) {
                      val result = SpeechResult()
                      result.tmpPcmFile = File(pcmFilePath)
                      result.generate(precision)
                      subscriber.onNext(result)
                    } else {
                      subscriber.onError(skError)
                    }
                  } else {
                    // A successful reply carries the engine result as the string field "result",
                    // which Gson parses before scores are converted.
                    val jsonObject = JSONObject(json)
                    val resultObject = jsonObject.getString("result")
                    val result = GsonHelper.fromJson2<SpeechResult>(resultObject, SpeechResult::class.java)
                    result.tmpPcmFile = File(pcmFilePath)
                    result.generate(precision)
                    subscriber.onNext(result)
                  }
                }, Consumer { throwable -> subscriber.onError(throwable) })
          }
        })
    lingoRecorder.setOnVolumeListener(object : OnVolumeListener {
      override fun onVolume(volume: Double) {
        // Only positive readings are forwarded, as their distance from 30: both 42 and 18 become
        // 12.
        if (volume > 0) {
          val baseRatio = 30.0
          statusListener!!.onVolumeChanged(abs(volume - baseRatio))
        }
      }
    })
    lingoRecorder.start(recordingFile.absolutePath)
  }.observeOn(AndroidSchedulers.mainThread())

  fun stopRecording() {
    lingoRecorder.stop()
  }
}
