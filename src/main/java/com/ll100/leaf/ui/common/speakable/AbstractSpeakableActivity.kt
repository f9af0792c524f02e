/*
 * Base activity for a read-aloud page that shows speakable clips in a web view, records and grades
 * one clip at a time, and swaps a bottom panel between record, playback and results views.
 * loadBridgeData sends page content to the JavaScript side and gets back the clip list. gradeItem
 * then stores each graded result in evaluator. loadSpeakableEntries and startRecording combine the
 * recorded audio into entries and play them, sending position updates to the page. The active
 * recording or playback is held in pendingCancel, so switching panels or pausing stops it.
 */
package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import android.os.Bundle
import android.widget.RelativeLayout
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.gson.reflect.TypeToken
import com.iflytek.cloud.SpeechError
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.model.MediaContent2
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.vendor.speech.RecordSession
import com.ll100.leaf.vendor.speech.SkEgnError
import com.ll100.leaf.vendor.speech.SpeechEvaluator
import com.ll100.leaf.vendor.speech.SpeechRecorder
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnInitEngineListener
import com.stkouyu.setting.EngineSetting
import com.yanzhenjie.permission.AndPermission
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.sentry.Sentry
import timber.log.Timber

abstract class AbstractSpeakableActivity : AuthenticatedActivity(), SpeakableHost {

    /**
     * Holds the per-item results; loadSpeakableEntries, notifyRecordingProgress and gradeItem
     * dereference it with !!, so it must be assigned before any of them is called.
     */
    override var evaluator: RecordSession? = null
    lateinit var skEgnEvaluator: SpeechRecorder
    lateinit var ffmpeg: FFmpeg
    lateinit var audioPlayer: AudioPlayer
    /**
     * Replaced by the list the page returns in loadBridgeData; its indices are the positions used
     * by gradeItem and notifyRecordingProgress.
     */
    lateinit var speakableItems: List<MediaClip>
    lateinit var speakableText: MediaContent2
    open lateinit var courseware: Courseware
    override var settings: SpeakableRecord? = null

    /**
     * Stop action for the current recording session or player; switchPanel runs and clears it,
     * while onPause only runs it.
     */
    var pendingCancel: (() -> Unit)? = null
    override var isSubscribed: Boolean = false

    /**
     * Starts at -1; hasNext compares it with itemCount() - 1.
     */
    override var currentIndex: Int = -1
    var testing = false

    lateinit var account: User2
    lateinit var schoolbook: Schoolbook

    protected abstract fun loadPage(): Observable<String>

    protected abstract val jsBridgeView: JsBridgeView

    abstract val layout: RelativeLayout

    protected open fun initSpeechEngine() {
        skEgnEvaluator = SpeechRecorder(this, accountState.recordingDir)
        ffmpeg = FFmpeg.getInstance(applicationContext)
    }

    override fun loadSpeakableEntries(): Observable<List<RecordingAssessment>> {
        showProgress("正在处理录音数据...")
        val combiner = SpeakableAudioCombiner(speakableItems, evaluator!!, ffmpeg, cacheDir)
        // A combining failure is shown and then turned into an empty list followed by completion,
        // so subscribers never receive onError from this observable.
        return Observable.create { subscriber ->
            combiner.makeObservable().subscribe(EntryListEmitter(subscriber), Consumer { e ->
                showError(e)
                subscriber.onNext(listOf())
                subscriber.onComplete()
            }, Action {
                // The progress dialog opened above is closed when the combiner completes.
                dismissCurrentDialog()
            })
        }
    }

    /**
     * Waits for the view to load within its timeout, then passes content and existing entries to
     * the page's init function and parses the JSON reply into speakableItems. The emitted "OK"
     * only signals success and is delivered on the main thread.
     */
    protected fun loadBridgeData(entries: List<RecordingAssessment>, subscribed: Boolean): Observable<String> {
        isSubscribed = subscribed
        val data = mutableMapOf<String, Any?>(
            "content_html" to speakableText.contentHtml,
            "score_type" to courseware.standard.toString(),
            "entries" to entries,
            "testing" to testing
        )

        // Unsubscribed users get a null score_type instead of the courseware standard;
        // publishPositionsChanged and publishPlayingState follow the same rule.
        if (!subscribed) { data["score_type"] = null }

        return jsBridgeView.loadWithTimeout().flatMap {
            jsBridgeView.callJsFunction("repeat_text_page.init", data)
        }.map { json ->
            speakableItems = GsonHelper.fromJson2(json, SpeakableItemListType().type)
            "OK"
        }.observeOn(AndroidSchedulers.mainThread())
    }

    override fun showRecordPanel() {
        switchPanel(EvaluatorPlaybackView(this))
    }

    /**
     * Marks items 0 to index-1 as recorded with their entries. The item at index is marked
     * recording, or recorded with its entry when withCurrent is true. Example: index 2 with
     * withCurrent false gives items 0 and 1 "recorded", item 2 "recording", and two entries.
     */
    fun notifyRecordingProgress(index: Int, withCurrent: Boolean, subscribed: Boolean) {
        val positionsHash = HashMap<String, String>()
        val entries = ArrayList<Map<String, Any>>()

        for (i in 0 until index) {
            val item = speakableItems[i]
            val position = item.position
            positionsHash[position] = "recorded"
            entries.add(evaluator!!.toEntryHash(i, position))
        }

        // index must lie within speakableItems, otherwise this lookup throws.
        run {
            val item = speakableItems[index]
            val position = item.position
            positionsHash[position] = "recording"
            if (withCurrent) {
                positionsHash[position] = "recorded"
                entries.add(evaluator!!.toEntryHash(index, position))
            }
        }

        publishPositionsChanged(positionsHash, entries, subscribed)
    }

    fun publishPositionsChanged(positionsHash: Map<String, String>, entries: List<Map<String, Any>>, subscribed: Boolean) {
        val data = mutableMapOf<String, Any?>(
            "positions" to positionsHash,
            "score_type" to courseware.standard.toString(),
            "entries" to entries,
            "testing" to testing
        )

        if (!subscribed) { data["score_type"] = null }

        jsBridgeView.sendEvent("repeat_text_page.changed", data)
    }

    /**
     * Only one position is marked playing; a null position, sent when playback completes, still
     * produces a single map entry. Entries are included only when the list is non-empty.
     */
    fun publishPlayingState(position: String?, entries: List<RecordingAssessment>) {
        var data = mutableMapOf<String, Any?>(
            "positions" to mapOf(
                (position ?: "") to "playing"
            ),
            "score_type" to courseware.standard.toString(),
            "testing" to testing
        )

        if (entries.isNotEmpty()) {
            data["entries"] = entries
        }

        // Unlike the other two publishers, this reads the stored isSubscribed that loadBridgeData
        // set rather than taking a parameter.
        if (!isSubscribed) {
            data["score_type"] = null
        }

        jsBridgeView.sendEvent("repeat_text_page.changed", data.toMap())
    }

    override fun isRecordable(): Boolean {
        return true
    }

    override fun showResultsPanel() {
        switchPanel(RecordingSpeakableView(this))
    }

    override fun hasNext(): Boolean? {
        return currentIndex < itemCount() - 1
    }

    override fun itemCount(): Int {
        return speakableItems.size
    }

    override fun showRetryPanel() {
        switchPanel(RecordEvaluatorPanel(this))
    }

    /**
     * The previous pendingCancel is run and cleared before the old panel is removed, so a
     * recording or playback does not outlive its panel; setup runs only after the new view is
     * attached.
     */
    fun switchPanel(panelView: EvaluatorPanel) {
        val panelLayout = this.layout

        pendingCancel?.let {
            it.invoke()
            pendingCancel = null
        }

        panelLayout.removeAllViews()
        panelLayout.addView(panelView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        panelView.setup(this)
    }

    /**
     * account and audioPlayer are set before super.onSafeCreate, so code reached from the
     * superclass call can already use them.
     */
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        account = getCurrentAccount()
        audioPlayer = AudioPlayer()
        super.onSafeCreate(savedInstanceState)
    }

    /**
     * Status errors are shown to the user, while progress errors are dropped. Each progress value
     * indexes player.sortedEntries, and that entry's originPosition is published as playing;
     * completion publishes with no position. Pausing the player becomes the pending cancel action.
     */
    override fun startRecording(entries: List<RecordingAssessment>, uri: Uri): SpeakablePlayer {
        val player = SpeakableEntryPlayer(entries, audioPlayer, this, uri)

        player.status().subscribe(IgnoreStringConsumer, Consumer { e ->
            showError(e)
        })

        player.progress().doOnComplete {
            this.publishPlayingState(null, entries)
        }.subscribe(Consumer { index ->
            val sortedEntries = player.sortedEntries
            val entry = sortedEntries[index]
            this@AbstractSpeakableActivity.publishPlayingState(entry.originPosition, entries)
        }, IgnoreErrorConsumer)

        pendingCancel = { player.pause() }
        return player
    }

    /**
     * Releases the audio player, the evaluator's resources if one exists, and the speech evaluator
     * before the superclass teardown.
     */
    override fun onDestroy() {
        audioPlayer.release()
        evaluator?.cleanup()
        SpeechEvaluator(this).release()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Runs the pending stop but keeps it, so a later switchPanel invokes it again.
        pendingCancel?.invoke()
    }

    /**
     * Maps a failure to an alert. Null and unknown types get the generic retry message. A
     * SpeechError with code 20006 gets the recording-permission text, and any other SpeechError
     * shows its description and code; code 11404 is also sent to Sentry. An SkEgnError shows its
     * own text.
     */
    fun handleSpeechError(e: Throwable?) {
        Timber.e(e, "alertSpeechError")
        if (e == null) {
            showAlertDialog("语音数据解析失败, 请重新跟读!")
        } else if (e is SpeechError) {
            if (e.errorCode == 11404) {
                Sentry.captureException(e)
            }

            if (e.errorCode == 20006) {
                showAlertDialog(
                    "语言评测需要录制音频, 请在\n" +
                            "设置->程序 打开录制音频的权限."
                )
            } else {
                showAlertDialog(e.errorDescription + ", Code: " + e.errorCode + "\n" + " 请重新跟读!")
            }
        } else if (e is SkEgnError) {
            showAlertDialog(e.toString())
        } else {
            showAlertDialog("语音数据解析失败, 请重新跟读!")
        }
    }

    /**
     * Does nothing unless recording is true. Otherwise it requests microphone, storage and
     * phone-state permissions, and only once they are granted configures the cloud engine with
     * network auto-detection and starts initialization. A denial or a failed init shows an error
     * and finishes the activity.
     */
    protected fun startEngine(recording: Boolean?) {
        if (recording!!) {
            val permission = AndPermission.with(this).runtime()
                .permission("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")
            permission.onGranted {
                val setting = EngineSetting.getInstance(this)
                setting.setEngineType("cloud")
                setting.setAutoDetectNetwork(true)
                setting.setOnInitEngineListener(object : OnInitEngineListener {
                    override fun onStartInitEngine() {
                    }

                    override fun onInitEngineSuccess() {
                    }

                    override fun onInitEngineFailed() {
                        showErrorAndFinish(LeafException("初始化音频识别引擎失败, 请退出重试!"))
                    }
                })
                SkEgnManager.getInstance(this).initEngine("YOUR_SKEGN_APP_KEY", "YOUR_SKEGN_SECRET_KEY", null, setting)
            }
            permission.onDenied {
                showErrorAndFinish(LeafException("获取麦克风权限失败"))
            }
            permission.start()
        }
    }

    /**
     * Records the item at position, taking the grade level from the account's primary grade code
     * or, failing that, the schoolbook's. Each result is stored in evaluator at that position, and
     * a score below 60 (e.g. 59) also increments that item's failure count before refreshPage. On
     * error the alert is shown and the retry panel is switched in, which first runs pendingCancel.
     */
    override fun gradeItem(position: Int): RecordingSession {
        val mediaContent2 = speakableItems[position]

        val queryParam = account.primaryGrade?.code
            ?: schoolbook.gradeCode

        val subjectCode = schoolbook.subjectCode

        val gradeLevel = AccuracyFormatter.parseGradeLevel(queryParam)

        val session = SpeakableRecorder(mediaContent2, skEgnEvaluator, gradeLevel, courseware.precision, subjectCode)

        pendingCancel = { session.stop() }
        session.startRecording().subscribe(Consumer { result ->
            if (accountState.isStaging) {
                showAlertDialog(result.stagingMessage())
            }

            // 保存识别结果记录
            evaluator!!.putItem(position, result)
            if (result.score < 60) {
                evaluator!!.increaseFailedTime(position)
            }
            refreshPage()
        }, Consumer { e ->
            handleSpeechError(e)
            switchPanel(RecordEvaluatorPanel(this))
        })
        return session
    }

    private class SpeakableItemListType : TypeToken<List<MediaClip>>()

    /**
     * Emits the combined list and then completes the outer observable.
     */
    private class EntryListEmitter(private val subscriber: ObservableEmitter<List<RecordingAssessment>>) : Consumer<List<RecordingAssessment>> {
        override fun accept(entries: List<RecordingAssessment>?) {
            subscriber.onNext(entries!!)
            subscriber.onComplete()
        }
    }

    /**
     * Used for player progress errors, which are dropped.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable?) {
        }
    }

    private object IgnoreStringConsumer : Consumer<String> {
        override fun accept(value: String?) {
        }
    }
}
