/*
 * Shows a play/pause button with elapsed time, total time and a progress bar for one content
 * block's audio, driving the audio player held by the session. bind stores the block and session,
 * sets up the button and, if the player holds a different URL, stops and resets it. The button's
 * tag records the state shown, and each click branches on that tag; starting from pending or ended
 * goes through prepareAudio. prepareAudio releases the player, drops the old subscriptions, builds
 * published state and time streams, and connects them only once loading emits, then plays. Time
 * updates fill the labels and bar, and playback stops once time passes the block's media duration.
 */
package com.ll100.leaf.ui.common.testable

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
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.ui.common.widget.AudioResultView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerException
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView

class AudioControlPanelView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
  /**
   * Receives each progress value in seconds from updateProgress, and a reset call from
   * resetPlayback.
   */
  interface PlaybackListener {
    fun onProgress(progress: Double)
    fun onReset()
  }

  val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
  val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
  val audioControlImageButton: ImageButton by bindView(R.id.homework_textable_control)
  val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
  val mediaSourceLayout: LinearLayout by bindView(R.id.media_source_layout)
  /**
   * Made non-cancelable in bind.
   */
  val mediaSourceDetailDialog = SuiteDetailDialog(context)

  /**
   * These three are set only by bind; any method that reads them before bind throws
   * UninitializedPropertyAccessException.
   */
  lateinit var audioPlayer: AudioPlayer
  lateinit var paperContext: TestableSession
  lateinit var suite: ContentBlock
  /**
   * When playback restarts from pending or ended, this cell is set back to pending with itemIndex
   * 0.
   */
  var lastCell: AudioResultView? = null

  private var listener: PlaybackListener? = null

  /**
   * Holds the subscriptions of the current load; clearing them in prepareAudio stops events of an
   * earlier load from reaching the views.
   */
  private val disposables: CompositeDisposable = CompositeDisposable()

  init {
    LayoutInflater.from(context).inflate(R.layout.homework_audio_control_panel, this)
    val activity = context as BaseActivity
  }

  private fun resetPlayback() {
    resetProgress()
    audioPlayer.release()
    listener?.onReset()
  }

  private fun prepareAudio(answerAudioUrl: String?) {
    audioPlayer.release()
    disposables.clear()

    // Optional cap on playback: with mediaDuration 30, a time update of 30.5 stops the player and
    // resets the view.
    val expectedDuration = suite.mediaDuration?.toDouble()

    // publish() keeps both streams idle until connect() is called in the load's success callback,
    // so no events arrive before the audio is loaded.
    val stateEvent = PlayerEvents
        .filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED)
        .publish()

    val progressEvent = PlayerEvents
        .timeUpdate(audioPlayer)
        .publish()

    // Synchronize progress with UI
    disposables.add(progressEvent.subscribe(Consumer {
      if (expectedDuration != null && it > expectedDuration) {
        audioPlayer.stop()
        resetView()
      } else {
        updateProgress(it, suite.mediaDuration?.toDouble() ?: audioPlayer.duration)
      }
    }, Consumer<Throwable> { }))

    // Synchronize playback state with UI
    disposables.add(stateEvent.subscribe(Consumer {
      when (it) {
        PlayerEvent.PLAYING -> showPlaying()
        PlayerEvent.PAUSED -> showPaused()
        PlayerEvent.ENDED -> showPending()
        PlayerEvent.PENDING -> showPending()
        else -> {}
      }
    }, Consumer<Throwable> { }))

    // The button is disabled when loading emits and enabled again once the load stream ends,
    // whether it completes or fails; a failure also resets the view.
    val action = audioPlayer
        .loadAudio(context, answerAudioUrl?.toUri())
        .doAfterTerminate(Action {
          audioControlImageButton.isEnabled = true
        })
        .subscribe(Consumer {
          audioControlImageButton.isEnabled = false
          disposables.add(stateEvent.connect())
          disposables.add(progressEvent.connect())
          audioPlayer.play()
        }, Consumer<Throwable> { resetView() })

    action.addToComposite(disposables)
  }

  /**
   * Marks the player PENDING after releasing it, so its state reads as not started.
   */
  fun stopPlayer() {
    audioPlayer.release()
    audioPlayer.state = PlayerEvent.PENDING
  }

  @Throws(AudioPlayerException::class)
  fun bind(audioSuite: ContentBlock, paperContext: TestableSession) {
    val audioUrl = audioSuite.mediaUrl

    this.suite = audioSuite
    this.paperContext = paperContext
    this.audioPlayer = paperContext.queue

    mediaSourceDetailDialog.setCancelable(false)

    showPending()
    audioControlImageButton.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
    audioControlImageButton.setOnClickListener {
      when {
        // The tag set by showPaused, showPending and showPlaying decides what a click does.
        audioControlImageButton.tag == PlayerEvent.PLAYING -> {
          showPaused()
          audioPlayer.pause()
        }
        audioControlImageButton.tag == PlayerEvent.PAUSED -> {
          showPlaying()
          audioPlayer.play()
        }
        audioControlImageButton.tag == PlayerEvent.ENDED || audioControlImageButton.tag == PlayerEvent.PENDING -> {
          lastCell?.showPending()
          lastCell?.itemIndex = 0

          showPlaying()
          // Passes the URL through the main-thread scheduler so prepareAudio and its view updates
          // run on the UI thread.
          Observable.just(audioUrl)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(Consumer<String?> { this.prepareAudio(it) })
        }
      }
    }

    if (audioUrl != audioPlayer.getAudioUrl()) {
      stopPlayer()
      resetPlayback()
    }
  }

  fun resetView() {
    resetProgress()
    showPending()
  }

  fun showPaused() {
    audioControlImageButton.tag = PlayerEvent.PAUSED
    audioControlImageButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showPending() {
    audioControlImageButton.tag = PlayerEvent.PENDING
    audioControlImageButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun showPlaying() {
    audioControlImageButton.tag = PlayerEvent.PLAYING
    audioControlImageButton.setImageResource(R.drawable.audio_pause_simple)
  }

  /**
   * Both arguments must be non-null. Percent example: second 15, duration 60 gives 25. A duration
   * under 1 truncates to 0 and leaves the bar empty, which also avoids dividing by zero.
   */
  fun updateProgress(second: Double?, duration: Double?) {
    currentTimeTextView.text = DateFormatUtils.formatMinuteSecond(second!!.toLong())
    totalTimeTextView.text = DateFormatUtils.formatMinuteSecond(duration!!.toLong())

    if (duration.toInt() > 0) {
      progressBar.progress = (second / duration * 100).toInt()
    } else {
      progressBar.progress = 0
    }

    listener?.onProgress(second)
  }

  /**
   * Also sends progress 0.0 to the listener.
   */
  fun resetProgress() {
    updateProgress(0.0, 0.0)
  }
}
