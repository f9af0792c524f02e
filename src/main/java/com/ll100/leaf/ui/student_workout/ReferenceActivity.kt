/*
 * Shows a homework's courseware reference (audio, video or web content) and lets the student start
 * the practice for it. On create, startRefreshing triggers onRefresh, which fetches the homework
 * paper and the reference detail together and stores both. renderCompletionState then builds
 * either the unfinished layout with the start button or the finished layout with the media, and
 * initializes the web page with the reference. For audio, each tap on the panel runs playAction,
 * which player events switch between pause, play and retryAction (which reloads the audio). When
 * the testing activity returns the shared result code, a finished dialog is shown and the data is
 * refreshed.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.Jzvd
import com.ll100.bang_math.R
import com.ll100.leaf.client.ReferenceDetailRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_homework_reference)
class ReferenceActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener {

  companion object {
    /**
     * Used as the request code when launching the testing activity, and compared against the
     * returned result code, so the completion path works only if that activity sets this same
     * value.
     */
    val resultCode = 202
  }

  /**
   * Assigned only inside onRefresh's zip, so reading it before the first successful refresh
   * throws.
   */
  lateinit var reference: MediaContent4
  lateinit var audioPlayer: AudioPlayer
  var detailDialog: HomeworkDetailDialog? = null

  private val compositeDisposable = CompositeDisposable()
  /**
   * Stays a no-op until renderCompletionState sets it to preparePlayer, so panel taps before the
   * first render do nothing.
   */
  private var retryAction: () -> Unit = {}
  /**
   * Runs on each audio panel tap, and is rewritten by showMediaByType and by player events.
   */
  private var playAction: () -> Unit = {}

  /**
   * Each of these getters calls findViewById on every access; nothing is cached.
   */
  val headerView get() = findViewById<HomeworkTestPaperHeader>(R.id.homework_reference_audio)
  val webView get() = findViewById<JsBridgeView>(R.id.homework_reference_webview)
  val webViewAudioFrameLayout get() = findViewById<FrameLayout>(R.id.webview_audio)
  val swipeRefreshLayout get() = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
  val videoView get() = findViewById<CommonVideoView>(R.id.reference_video_view)
  val textableFooterLayout get() = findViewById<HomeworkStartSection>(R.id.start_layout)
  val audioPanel get() = findViewById<TestableAudioPanel>(R.id.audio_panel)
  val dividerView get() = findViewById<View>(R.id.divider_view)
  val scrollView get() = findViewById<NestedScrollView>(R.id.scroll_view)
  val partitionNameText get() = findViewById<TextView>(R.id.secondary_title)

  private fun bindPlayerEvents(playerEvents: Observable<PlayerEvent>, timeUpdates: Observable<Double>) {
    // Errors in the progress stream are ignored.
    compositeDisposable.add(timeUpdates.subscribe({
      audioPanel.updateProgress(it, audioPlayer.duration)
    }, {}))

    // Player state decides what the next tap does: while playing it pauses, while paused it
    // resumes, and after the track ends or the stream fails it reloads through retryAction.
    compositeDisposable.add(playerEvents.subscribe({
      if (it == PlayerEvent.PLAYING) {
        audioPanel.showPlayingView()
        playAction = { audioPlayer.pause() }
      } else if (it == PlayerEvent.PAUSED) {
        audioPanel.showResumeView()
        playAction = { audioPlayer.play() }
      } else if (it == PlayerEvent.ENDED) {
        audioPanel.showIdleState()
        playAction = { retryAction() }
      }
    }, {
      audioPanel.showIdleState()
      playAction = { retryAction() }
    }))
  }

  /**
   * Waits for the page to load, with a timeout, then calls the JS init with the reference. On
   * success it dismisses the progress dialog; on failure it shows the error and finishes the
   * activity. It returns "OK" at once, before either outcome.
   */
  private fun initReferencePage(): String {
    webView.loadWithTimeout().flatMap {
      val params = HashMap<String, Any>()
      params["reference"] = reference
      webView.callJsFunction("reference_page.init", params)
    }.subscribe({
      dismissCurrentDialog()
    }, {
      showErrorAndFinish(it)
    })
    return "OK"
  }

  private fun preparePlayer() {
    // Disposes the earlier player subscriptions and any pending load, so repeated retries do not
    // stack listeners.
    compositeDisposable.clear()
    val playerEvents = PlayerEvents
    // publish() holds events back until connect(), which is called only after the audio loads, so
    // the subscribers bound just below miss none of the early events.
    val playerEventsFiltered = playerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
    val timeUpdate = playerEvents.timeUpdate(audioPlayer).publish()

    //播放控制
    bindPlayerEvents(playerEventsFiltered, timeUpdate)

    audioPanel.showPlayingView()
    val mediaUrl = reference.mediaUrl?.let { Uri.parse(it) }

    // The control button is re-enabled whether loading succeeds or fails.
    audioPlayer.loadAudio(this, mediaUrl).doAfterTerminate {
      audioPanel.controlButton.isEnabled = true
    }.subscribe({
      //生成连接处于活动状态
      compositeDisposable.add(playerEventsFiltered.connect())
      compositeDisposable.add(timeUpdate.connect())
      // Playback starts only after both streams are connected, so the PLAYING event reaches the
      // panel.
      audioPlayer.play()
    }, {
      audioPanel.showIdleState()
      showError(it)
    }).addToComposite(compositeDisposable)
  }

  private fun showVideo() {
    videoView.visibility = View.VISIBLE
    // mediaUrl must be non-null here, or !! throws.
    videoView.playVideo(reference.mediaUrl!!)
  }

  private fun renderCompletionState() {
    bindDetailButton()
    headerView.showDeadline(workathon)
    textableFooterLayout.visibility = View.VISIBLE
    // Only setupStartSection re-enables the start button, so in the finished state it stays
    // disabled (and hidden).
    textableFooterLayout.startButton.isEnabled = false
    if (helper.isUnfinished) {
      setupStartSection()
      headerView.statusTextView.text = "未完成"
      headerView.spentTimeTextView.text = "所用时间: 尚未完成"
      textableFooterLayout.visibility = View.VISIBLE
    } else {
      showMediaByType()
      headerView.statusTextView.text = "完成"
      headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
      textableFooterLayout.visibility = View.GONE
    }

    initReferencePage()
    // The screen stays on unless the homework is finished.
    if (!helper.isFinished) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // Set after the media is shown, so the first audio tap, whose playAction is retryAction, loads
    // and starts the audio.
    retryAction = {
      preparePlayer()
    }
  }

  private fun setupStartSection() {
    textableFooterLayout.startButton.isEnabled = true
    audioPanel.visibility = View.GONE
    videoView.visibility = View.GONE
    // Stops any audio that was playing before the unfinished layout replaces the panel.
    audioPlayer.stop()
    headerView.spentTimeTextView.text = "所用时间: 尚未完成"
    textableFooterLayout.showCoursewareEstimateTime(reference)
    textableFooterLayout.startButton.setOnClickListener {
      // Students without a subscription for this ticket code get the reminder dialog, and the
      // testing activity is not opened.
      if (!account.subscribed(homework.ticketCode)) {
        AccountReminderDialog(this, accountState, account, homework.ticketCode, true).show()
        return@setOnClickListener
      }
      mixpanel.trackEventWithProps("学生开始作业练习", reference, workathon, homework,
        workathon.clazz, homework.schoolbook)
      startActivityForResult(
        intentFor<ReferenceTestingActivity>("reference" to reference, "homework" to homework, "workathon" to workathon, "subject" to subject),
        resultCode
      )
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  private fun startRefreshing() {
    // post defers the work until the view is ready. onRefresh is called by hand because setting
    // isRefreshing from code does not notify the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  private fun showMediaByType() {
    headerView.showTimes(homeworkPaper)
    when (reference.mediaType) {
      MediaKind.audio -> {
        audioPanel.visibility = View.VISIBLE
        audioPanel.controlButton.isEnabled = true
        // The listener is on the whole panel, not only on controlButton.
        audioPanel.setOnClickListener {
          playAction()
        }
        playAction = {
          retryAction()
        }
        videoView.visibility = View.GONE
      }
      MediaKind.video -> {
        showVideo()
      }
      else -> {
        videoView.visibility = View.GONE
      }
    }
  }

  private fun fetchReference(): Observable<MediaContent4> {
    val requestReference = ReferenceDetailRequest()
    requestReference.setEndpoint()
    requestReference.putToken(homework.coursewareToken)
    return request(requestReference)
  }

  private fun bindDetailButton() {
    headerView.detailShowTextView.setOnClickListener {
      detailDialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null, reference.code)
      detailDialog?.show()
    }
  }

  override fun onRefresh() {
    // zip emits only when both requests succeed. If either fails, the BiFunction never runs, so
    // homeworkPaper and reference keep their previous values.
    Observable.zip(
      fetchHomeworkQuestions(),
      fetchReference(),
      BiFunction<HomeworkPaperLink, MediaContent4, String> { homeworkPaperBox, reference ->
        homeworkPaper = homeworkPaperBox.homeworkPaper; this.reference = reference; "OK"
      }
    ).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
      // Runs after success or error, so the spinner and the progress dialog are always cleared.
      swipeRefreshLayout.isRefreshing = false;
      dismissCurrentDialog()
    }.subscribe({
      headerView.showTimes(homeworkPaper)
      renderCompletionState()
    }, {
      showError(it)
    })
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    setToolbarTitle(homework.coursewareName)
    showProgress("正在加载数据...")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    audioPlayer = AudioPlayer()

    // The secondary title stays hidden when there is no subhead.
    if (homework.coursewareSubhead != null) {
      partitionNameText.visibility = View.VISIBLE
      partitionNameText.text = homework.coursewareSubhead.toString()
    }

    webView.setupVideoFullscreen(this, webViewAudioFrameLayout)
    headerView.showDeadline(workathon)
    headerView.statusTextView.visibility = View.VISIBLE
    swipeRefreshLayout.setOnRefreshListener(this)
    startRefreshing()

    // Pull-to-refresh is allowed only at the top (scrollY 0); once scrolled down it is disabled
    // and the divider is shown.
    scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
      if (scrollY > 0) {
        swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      } else {
        swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.GONE
      }
    })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Checks the result code, not the request code, so any child activity returning 202 triggers
    // this.
    if (resultCode == ReferenceActivity.resultCode) {
      CoursewareFinishedDialog(this).showForHomework(homework)
      startRefreshing()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    // Resets the web view, then frees the audio player and every Jzvd video before the activity is
    // destroyed.
    webView.loadIndexPage()
    audioPlayer.release()
    Jzvd.releaseAllVideos()
    super.onDestroy()
  }

  override fun onPause() {
    // Tells the page it is inactive, then stops video and pauses audio while the activity is in
    // the background.
    webView.sendEvent("page.inactive", HashMap())

    Jzvd.releaseAllVideos()
    audioPlayer.pause()
    super.onPause()
  }
}
