/*
 * Runs a speech evaluation on the shared SkEgnManager and wraps the outcome in an Observable.
 * evaluate starts the work through startRecording and turns the record-end JSON into one value
 * plus completion, or into an error built with SkEgnError. startRecording cancels any running
 * task, then fills a RecordSetting from the arguments. It also splits path into folder and file
 * name before passing the setting to existsAudioTrans. release recycles the manager.
 */
package com.ll100.leaf.vendor.speech

import android.content.Context
import com.ll100.leaf.model.KeypointWeight
import com.ll100.leaf.utils.GsonHelper
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.RecordSetting
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

class SpeechEvaluator(private val context: Context) {
  private val manager: SkEgnManager = SkEgnManager.getInstance(context)

  // Age group for the engine: 1 for ages 3-6, 2 for ages 7-12, otherwise 3.
  fun mapAgeToGroup(age: Int): Int {
    return if (3 <= age && 6 >= age) {
      1
    } else if (7 <= age && 12 >= age) {
      2
    } else {
      3
    }
  }

  /**
   * Nothing is emitted until the engine calls onRecordEnd, and the start and volume callbacks are
   * ignored.
   */
  fun evaluate(coreType: String, refText: String, scale: Int, path: String, age: Int, keypoints: List<KeypointWeight>? = null): Observable<String> {
    return Observable.create(ObservableOnSubscribe<String> { subscriber ->
      startRecording(coreType, refText, path, scale, age, keypoints, object: OnRecordListener{
        override fun onRecordStart() {}

        override fun onRecording(volume: Int, duration: Int) {}

        override fun onRecordEnd(result: String) {
          val error = SkEgnError(result)
          if (error.isError()) {
            // 53001 is mapped to NotEnoughDataException; SpeechRecorder hands it on as a 53001 result, scored 0.
            if (error.errId == 53001) {// "音频数据量不足，请重新录音",
              subscriber.onError(NotEnoughDataException())
            } else {
              subscriber.onError(error)
            }
          } else {
            subscriber.onNext(result)
            subscriber.onComplete()
          }
        }
      })
    })
  }

  fun startRecording(
      coreType: String,
      refText: String,
      path: String,
      scale: Int,
      age: Int,
      keypoints: List<KeypointWeight>?,
      evalListener: OnRecordListener
  ) {
    // Any evaluation still running on the shared manager is cancelled before the new setting is
    // built.
    manager.cancel()

    val recordSetting = RecordSetting(refText, scale)
    recordSetting.coreType = coreType
    recordSetting.agegroup = mapAgeToGroup(age);
    recordSetting.isAutoRetry = true
    recordSetting.isNeedWordScoreInParagraph = true
    if (keypoints != null) {
      // Keypoints with a positive weight are expected; the others are sent as negative keypoints.
      val inWeights = keypoints.filter { k -> k.weight > 0 }
      val outWeights = keypoints - inWeights
      recordSetting.keypoints = GsonHelper.toJson2(inWeights)
      recordSetting.negative_keypoints = GsonHelper.toJson2(outWeights)
    }
    // path must contain a slash, or substring throws. For example, /sdcard/rec/a.wav gives the
    // folder /sdcard/rec and the name a.wav.
    val folderPath = path.substring(0, path.lastIndexOf("/"))
    recordSetting.recordFilePath = folderPath
    val fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndex + 1)
    recordSetting.recordName = fileName
    manager.existsAudioTrans(recordSetting, evalListener)
    manager.stopRecord()

  }

  fun release() {
    manager.recycle()
  }



}
