/*
 * A compact audio control panel plays a playlist of answer recordings and records how far each one
 * has been heard. The first press of the control button loads every distinct audio URL in turn to
 * read its duration, fills in missing item scores, and then starts playback. Player state and
 * time-update events drive the button icon, the time labels and the progress bar. The per-item
 * played positions in the answer store decide where playback resumes and when the completion
 * callback runs. playlist, audioPlayer and onError are lateinit and must be set before
 * initControls or any playback call.
 */
package com.ll100.leaf.ui.common.testable

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.ll100.bang_math.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.ItemRecord
import com.ll100.leaf.model.MediaItemSet
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import kotterknife.bindView

class PageAudioView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val controlButton: ImageButton by bindView(R.id.homework_textable_control)
    val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
    val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
    val mediaSourceLayout: LinearLayout by bindView(R.id.media_source_layout)
    /**
     * Index in the playlist of the item now playing, looked up on each time update; stays -1 if no
     * item key matches the current media id.
     */
    var itemIndex: Int = 0
    /**
     * Becomes true once prepareAudio has filled in durations, so later presses go straight to
     * startPlayback.
     */
    var prepared: Boolean = false
    val mediaSourceDetailDialog = SuiteDetailDialog(context)
    lateinit var playlist: MediaItemSet
    /**
     * Its scores map, keyed by item key, stores the last played position of each item and is read
     * to find unfinished items.
     */
    var paperPageData: TestableAnswerStore? = null
    /**
     * Runs instead of replaying when the button is pressed while idle and every item has been
     * heard to within 3 of its score gap.
     */
    var playedCompleteCallback: (() -> Unit)? = null
    lateinit var onError: (Throwable) -> Unit

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_audio_control_panel, this)
    }

    lateinit var audioPlayer: AudioPlayer
    /**
     * Replaced rather than cleared whenever it is disposed, because a disposed CompositeDisposable
     * rejects later additions.
     */
    private var disposables = CompositeDisposable()

    fun startPlayback() {
        val items = playlist
        // An empty playlist is reported through onError and nothing is played.
        if (items.items.isEmpty()) {
            onError(LeafException("您尚未做答该题"))
            return
        }
        audioPlayer.stop()
        showPlayingState()
        // Drops subscriptions from any earlier run so old events cannot update this view.
        disposables.dispose()
        disposables = CompositeDisposable()

        // 订阅播放状态事件
        val endedDispoable = PlayerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val progressDisposable = PlayerEvents.timeUpdate(audioPlayer).publish()
        // Both streams are published but stay unconnected until the playlist has loaded, so no
        // state events reach the view before then.
        endedDispoable.subscribe { onPlayerStateChanged(audioPlayer.state) }.addToComposite(disposables)
        bindProgressUpdates()

        showPlayingState()
        // 开始播放
        audioPlayer.loadPlaylist(context, items)
            .map { true }
            .doAfterTerminate { controlButton.isEnabled = true }
            .subscribe(Consumer<Boolean>{
                // Connecting here starts event delivery only after a successful load.
                disposables.add(endedDispoable.connect())
                disposables.add(progressDisposable.connect())

                // 跳转到未完成的音频项
                paperPageData?.let { paperPageData ->
                    val audioPlayed = paperPageData.scores
                    val itemSet: List<ItemRecord> = items.items
                    val itemRecord: ItemRecord? = itemSet.find { item ->
                        val score = item.scoreGap()
                        audioPlayed[item.buildItemKey()].let {
                            // An item is unfinished when its score gap exceeds the stored position
                            // by more than 3, e.g. gap 40 with stored 36.5 qualifies and 38 does
                            // not.
                            score - (it ?: 0.0) > 3
                        }
                    }

                    if (itemRecord != null) {
                        val indexFound = itemSet.indexOf(itemRecord)
                        // Resumes at the first unfinished item, from its stored position truncated
                        // to a whole number.
                        audioPlayer.seekToWindow(indexFound, (audioPlayed[itemRecord.buildItemKey()] ?: 0.0).toLong())
                    }
                }

                audioPlayer.play()
            }, Consumer<Throwable> {
                onError(it)
                showPendingState()
            })
            .addToComposite(disposables)
    }

    fun bindProgressUpdates() {
        // 订阅播放事件
        PlayerEvents.timeUpdate(audioPlayer)
            .subscribe(Consumer<Double> { value ->
                onPlayerStateChanged(audioPlayer.state)
                // Assumes the player has a current media item whose id equals an item key.
                val mediaId = audioPlayer.getPlayer()!!.currentMediaItem!!.mediaId

                itemIndex = playlist.items.indexOfFirst { it.buildItemKey() == mediaId }
                // The display position is the sum of the gaps of earlier items plus the time in
                // the current one: with gaps 10, 20, 30, index 2 and value 5 it shows 35 of 60.
                val gap = playlist.items.filterIndexed { index, _ ->
                    index < itemIndex
                }.sumOf { it.scoreGap() }
                // Storing the position here is what later runs read to resume and to decide
                // completion.
                paperPageData?.scores?.set(mediaId, value)

                updateTimeDisplay(value + gap, playlist.items.sumOf { it.scoreGap() })
            }).addToComposite(disposables)
    }

    fun disableControls() {
        controlButton.isEnabled = false
        // Only isEnabled is restored later, by startPlayback and reset.
        controlButton.isClickable = false
    }

    fun initControls() {
        prepared = false
        updateTimeDisplay(0.0, 0.0)

        controlButton.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
        controlButton.setOnClickListener { view ->
            when(audioPlayer.state) {
                PlayerEvent.PLAYING -> {
                    audioPlayer.pause()
                    showPausedState()
                }
                PlayerEvent.PENDING, PlayerEvent.ENDED -> {
                    // Uses the same more-than-3 rule as startPlayback to count items not yet
                    // heard.
                    val countUnsaved = playlist.items.count {
                        it.scoreGap() - (paperPageData?.scores?.get(it.buildItemKey()) ?: 0.0) > 3
                    }

                    if (countUnsaved == 0 && playedCompleteCallback != null) {
                        playedCompleteCallback!!()
                    } else if (prepared) {
                        startPlayback()
                    } else {
                        prepareAudio()
                    }
                }
                PlayerEvent.PAUSED -> {
                    audioPlayer.play()
                    showPlayingState()
                }
                else -> {}
            }
        }

        showPendingState()
    }

    @SuppressLint("CheckResult")
    fun prepareAudio() {
        val items = playlist.items
        // 每加载完一个音频才放行下一个地址，逐个读取时长
        val readySubject = BehaviorSubject.createDefault(1)
        // distinct means a URL shared by several items is loaded only once.
        Observable.zip(Observable.fromIterable(items.map { it.getAudioUrl() }.distinct()), readySubject, BiFunction<String, Int, String> { url, index -> url })
            .flatMap { url ->
                val player = AudioPlayer()
                // The temporary player is released either after reading its duration or if the
                // chain is disposed first.
                val pair = player.loadAudio(this.context, url.toUri()).doOnDispose { player.release() }.map {
                    val duration = player.duration
                    player.release()
                    readySubject.onNext(1)

                    Pair(url, duration)
                }

                pair
            }
            .reduce(hashMapOf<String, Double>(), BiFunction<HashMap<String, Double>, Pair<String, Double>, HashMap<String, Double>> { result, pair ->
                result[pair.first] = pair.second
                result
            })
            .subscribe({ result ->
                items.forEach { item ->
                    if (item.getScore() == null) {
                        // Only items without a score get one, taken from their URL's duration.
                        item.setScore(result[item.getAudioUrl()])
                    }
                }
                prepared = true
                startPlayback()
            }, onError)
            .addToComposite(disposables)
    }

    fun onPlayerStateChanged(event: PlayerEvent?) {
        // A null state is ignored; states other than playing, paused and ended leave the UI
        // unchanged.
        if (event == null) return
        when (event) {
            PlayerEvent.PLAYING -> showPlayingState()
            PlayerEvent.PAUSED -> showPausedState()
            PlayerEvent.ENDED -> showPendingState()
            else -> {}
        }
    }

    fun showPausedState() {
        controlButton.tag = PlayerEvent.PAUSED
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPendingState() {
        controlButton.tag = PlayerEvent.PENDING
        // The pending state also zeroes the time labels and progress bar.
        updateTimeDisplay(0.0, 0.0)
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showPlayingState() {
        controlButton.tag = PlayerEvent.PLAYING
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun updateTimeDisplay(second: Double?, duration: Double?) {
        // Both arguments must be non-null; fractions of a second are dropped before formatting.
        currentTimeTextView.text = DateFormatUtils.formatMinuteSecond(second!!.toLong())
        totalTimeTextView.text = DateFormatUtils.formatMinuteSecond(duration!!.toLong())

        // Compares the duration truncated to a whole number, so any total below 1 shows zero
        // progress; otherwise 35 of 60 gives 58.
        if (duration.toInt() > 0) {
            progressBar.progress = (second / duration * 100).toInt()
        } else {
            progressBar.progress = 0;
        }
    }

    fun reset() {
        // Stops every subscription from playback or preparation before the player itself is
        // stopped.
        disposables.dispose()
        disposables = CompositeDisposable()

        controlButton.isEnabled = true
        itemIndex = 0
        audioPlayer.stop()
        showPausedState()
        updateTimeDisplay(0.0, 0.0)
    }
}
