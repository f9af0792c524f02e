/*
 * Plays the audio of a list of ItemRecord clips one after another through a shared AudioPlayer,
 * and shows a play/pause button, elapsed and total time, and a progress bar. setupControls must
 * run first. The first tap calls prepareDurations, which measures each distinct audio url, fills
 * missing end positions, filters the list and then starts playCurrent. playCurrent subscribes to
 * player state and time updates, loads the clip and plays it, and time updates past the clip end
 * hand over to playNext. The button's tag holds the current PlayerEvent and decides what a tap
 * does.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.ItemRecord
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotterknife.bindView

class AudioResultView(context: Context) : LinearLayout(context) {
    /**
     * Views are looked up lazily in the layout inflated in init, so they resolve only after
     * construction.
     */
    val controlButton: ImageButton by bindView(R.id.homework_textable_control)
    val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
    val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)

    /**
     * The caller must set this before any tap, and prepareDurations replaces it with a filtered
     * list, so itemIndex counts into that list.
     */
    lateinit var items: List<ItemRecord>
    lateinit var onError: (Throwable) -> Unit
    lateinit var audioPlayer: AudioPlayer
    /**
     * Index into items of the clip being played, reset to 0 after the last one.
     */
    var itemIndex: Int = 0
    /**
     * Becomes true once prepareDurations has filled durations, so later taps in the pending state
     * skip measuring again.
     */
    var prepared: Boolean = false

    /**
     * Holds the subscriptions for the current clip. It is swapped for a new instance on each clip,
     * because a disposed CompositeDisposable also disposes anything added to it later.
     */
    var disposes = io.reactivex.disposables.CompositeDisposable()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_speakable_result, this)
    }

    fun playCurrent() {
        // An empty list, including one emptied by the filter in prepareDurations, reports a
        // LeafException through onError instead of playing.
        if (items.isEmpty()) {
            onError.invoke(LeafException("您尚未做答该题"))
            return
        }

        audioPlayer.release()

        showPlaying()

        disposes.dispose()
        disposes = io.reactivex.disposables.CompositeDisposable()

        val item = items[itemIndex]

        // Both streams are published and connected only after the audio loads, so every subscriber
        // is attached before any event flows.
        val playerState = PlayerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val playerProgress = PlayerEvents.timeUpdate(audioPlayer).publish()
        disposes.add(playerProgress
            .subscribe(Consumer<Double> {
                // getScore() serves as the clip's end position, and once playback reaches it the
                // next clip starts.
                if (it >= item.getScore()!!) {
                    playNext()
                }

                // Elapsed time over the whole list is this clip's time minus its offset, plus
                // scoreGap() of each item before the first one sharing this item's id.
                var totalTime = it - item.getOffset()
                for (originItem in items) {
                    if (originItem.getItemId() == item.getItemId()) break
                    totalTime += originItem.scoreGap()
                }

                var allTotalTime = 0.0

                // The total is the sum of score minus offset; for example, items with offset 2 and
                // score 10 and with offset 0 and score 5 give 13.
                for (totalItem in items) {
                    allTotalTime += totalItem.getScore()!! - totalItem.getOffset()
                }

                updateProgress(totalTime, allTotalTime)
            }, NoOpErrorConsumer)
        )
        disposes.add(playerState
            .subscribe(Consumer<PlayerEvent> {
                when (it) {
                    PlayerEvent.PLAYING -> showPlaying()
                    PlayerEvent.PAUSED -> showPaused()
                    // An end or an error returns the button to its start image and zero progress.
                    PlayerEvent.ENDED, PlayerEvent.PENDING -> showPending()
                }
            }, Consumer<Throwable> {
                showPending()
            })
        )

        showPlaying()

        val disposable = audioPlayer.loadAudio(context, Uri.parse(item.getAudioUrl()))
            .map(ReturnTrueFunction)
            .doAfterTerminate {
                controlButton.isEnabled = true
            }
            .subscribe(Consumer<Boolean> {
                // The connect disposables go into disposes so that the next playCurrent or
                // playNext stops both streams.
                disposes.add(playerState.connect())
                disposes.add(playerProgress.connect())
                audioPlayer.play()
            }, Consumer<Throwable> {
                onError.invoke(it)
                showPending()
            })

        disposable.addToComposite(disposes)
    }

    fun setupControls() {
        prepared = false
        updateProgress(0.0, 0.0)
        controlButton.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
        // A tap acts on the tag last set by showPending, showPlaying or showPaused.
        controlButton.setOnClickListener {
            when (controlButton.tag) {
                PlayerEvent.PENDING -> {
                    if (prepared) {
                        playCurrent()
                    } else {
                        prepareDurations()
                    }
                }
                PlayerEvent.PLAYING -> audioPlayer.pause()
                PlayerEvent.PAUSED -> audioPlayer.play()
            }
        }
        showPending()
    }

    fun playNext() {
        disposes.dispose()
        disposes = io.reactivex.disposables.CompositeDisposable()

        // This branch handles being past the last item: with 3 items and itemIndex 2, 3 > 2, so
        // the index resets to the first item and playback waits for a tap.
        if ((itemIndex + 1) > (items.size - 1)) {
            audioPlayer.release()
            itemIndex = 0
            showPending()
        } else {
            itemIndex += 1
            playCurrent()
        }
    }

    fun prepareDurations() {
        val urls = items.map { it.getAudioUrl() }.distinct()
        // Seeded with 1 so that zip releases the first url at once, and later urls go out one per
        // finished load.
        val publishSubject = io.reactivex.subjects.BehaviorSubject.createDefault(1)

        // Each finished load emits into publishSubject, letting zip release the next url
        Observable.zip(Observable.fromIterable(urls), publishSubject, UrlIndexCombiner)
                .flatMap(object : Function<String, ObservableSource<Pair<String, Double>>> {
                    override fun apply(t: String): ObservableSource<Pair<String, Double>> {

                        // A separate player for each url measures the duration without touching
                        // the shared audioPlayer, and it is released right after the duration is
                        // read.
                        val audioPlayer = AudioPlayer()
                        val url = t

                        return audioPlayer.loadAudio(context, Uri.parse(url)).map(object : Function<Any, Pair<String, Double>> {
                            override fun apply(t: Any): Pair<String, Double> {
                                val duration = audioPlayer.duration
                                audioPlayer.release()
                                publishSubject.onNext(1)

                                return Pair(url, duration)
                            }
                        })
                    }
                })
                .reduce(hashMapOf(), MapPairCombiner)
                .subscribe(object : Consumer<HashMap<String, Double>> {
                    override fun accept(durations: HashMap<String, Double>) {
                        for (item in items) {
                            // Only items without an end position get the measured full length of
                            // their audio.
                            if (item.getScore() == null) item.setScore(durations[item.getAudioUrl()])
                        }

                        // Keeps items whose scoreGap() is above 3 or that are not graded; for
                        // example, a graded item with a gap of 2 is dropped.
                        items = items.filter { it.scoreGap() > 3 || !it.isGraded() }
                        prepared = true
                        playCurrent()
                    }
                }, FunctionConsumer(onError))
    }

    fun showPaused() {
        controlButton.tag = PlayerEvent.PAUSED
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPending() {
        controlButton.tag = PlayerEvent.PENDING
        updateProgress(0.0, 0.0)
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showPlaying() {
        controlButton.tag = PlayerEvent.PLAYING
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun updateProgress(second: Double?, duration: Double?) {
        // Both values are truncated to whole seconds for display, and null input throws.
        currentTimeTextView.text = DateFormatUtils.formatMinuteSecond(second!!.toLong())
        totalTimeTextView.text = DateFormatUtils.formatMinuteSecond(duration!!.toLong())

        // A duration under one second counts as zero, which avoids dividing by zero; 6.5 of 13
        // gives 50.
        if (duration.toInt() > 0) {
            progressBar.progress = ((second / duration) * 100).toInt()
        } else {
            progressBar.progress = 0
        }
    }
}
