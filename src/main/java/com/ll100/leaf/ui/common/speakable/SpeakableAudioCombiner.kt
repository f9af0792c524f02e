/*
 * Builds one RecordingAssessment per MediaClip, in list order, and hands the whole list to a
 * single subscriber. Each entry copies its clip's timing, takes its scoring data from the
 * RecordSession item at the clip's index, and derives its recording length from the size of its
 * PCM file. A scan then chains the entries so each recording starts where the previous one ended.
 * Once every entry is built, the session's audio is combined through ffmpeg, and only after that
 * succeeds is the list emitted. Entries are collected in an instance list, so each call appends to
 * the same list.
 */
package com.ll100.leaf.ui.common.speakable

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

class SpeakableAudioCombiner(val speakableItems: List<MediaClip>, val skEgnResult: RecordSession, val ffmpeg: FFmpeg, cacheDir: File) {
    private val combinedEntries = ArrayList<RecordingAssessment>()

    fun makeObservable(): Observable<List<RecordingAssessment>> {

        return Observable.create {
            subscriber -> combineAudioFile(subscriber)
        }
    }

    fun combineAudioFile(subscriber: ObservableEmitter<List<RecordingAssessment>>) {
        // Maps each clip position to its index. With duplicate positions the last index wins, so
        // ["a","b","a"] maps "a" to 2.
        val speakablePositions = hashMapOf<String, Int>()
        speakableItems.indices.forEach { idx ->
            speakablePositions.put(speakableItems[idx].position, idx)
        }
        val speakableEntries = Observable.range(0, speakableItems.size).map { speakableItems[it] }
            .flatMap<RecordingAssessment> { speakableItem ->
            val speakableEntry = RecordingAssessment()
            speakableEntry.originPosition = speakableItem.position
            speakableEntry.originTime = speakableItem.time
            speakableEntry.originDuration = speakableItem.duration
            // This index picks the RecordSession item. The !! throws if a position has no entry.
            val itemPosition = speakablePositions[speakableItem.position]!!

            val skResult = skEgnResult.getItem(itemPosition)!!
            skResult.fillTo(speakableEntry)

            // PCM byte length to seconds (16000 samples per second, 2 bytes per sample)
            speakableEntry.recordDuration = skResult.tmpPcmFile!!.length().toDouble() / 16000 / 2
            // This is a placeholder, and the scan below overwrites it for every entry except the
            // first. For example, a 64000-byte PCM file gives a duration of 2.0 s.
            speakableEntry.recordTime = 0.0
            Observable.just(speakableEntry)
        }
        speakableEntries
            .scan(BiFunction<RecordingAssessment, RecordingAssessment, RecordingAssessment> { prevEntry, entry ->
                entry.recordTime = prevEntry.recordTime!! + prevEntry.recordDuration!!
                entry
            })
            .subscribe(Consumer({
                combinedEntries.add(it)
            }), {
                subscriber.onError(RuntimeException("音频处理失败, 请重新跟读.", it))
            }, {
                // The list is empty when there are no clips.
                if (combinedEntries.isEmpty()) {
                    subscriber.onError(RuntimeException("数据处理失败, 请重新预览或重新跟读."))
                } else {
                    // The combine runs on the io scheduler and its result is delivered on the main
                    // thread before the list is emitted.
                    skEgnResult.combineM4a(ffmpeg)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(Consumer{
                            subscriber.onNext(combinedEntries)
                            subscriber.onComplete()
                        }, { subscriber.onError(it) })
                }
            })
    }
}
