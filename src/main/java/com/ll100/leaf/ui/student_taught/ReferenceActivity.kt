/*
 * Shows one reference item for a courseware. It reads the courseware and schoolbook from the
 * bucket, sets up the header and the subscription gating, then fetches reference detail by the
 * courseware token. It passes that detail to the JS page and to a video or audio player. Loading
 * starts from a callback posted to the swipe layout and runs again on each pull-to-refresh. Every
 * response re-inits the page and reselects the media view. A User2 posted on the EventBus re-runs
 * the gating. Pausing or destroying the activity releases the audio and all Jzvd videos.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.Jzvd
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ReferenceDetailRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.CoursewareDetailDialog
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

@ContentLayout(R.layout.activity_study_reading)
class ReferenceActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
  lateinit var courseware: Courseware
  lateinit var schoolbook: Schoolbook

  lateinit var account: User2
  private var audioPlayer: AudioPlayer? = null

  /**
   * Each of these getters calls findViewById on every access and caches nothing, so each one works
   * only after the content layout is set.
   */
  val videoView: CommonVideoView
    get() = findViewById(R.id.reference_video_view)
  val vipWarningView: VipWarningView
    get() = findViewById(R.id.study_reference_vip_warning)
  val webView: JsBridgeView
    get() = findViewById(R.id.study_reference_webView)
  val webViewAudioFrameLayout: FrameLayout
    get() = findViewById(R.id.webview_audio)
  val headerView: StudyTestableHeader
    get() = findViewById(R.id.study_test_paper_header_view)
  val swipeRefreshLayout: SwipeRefreshLayout
    get() = findViewById(R.id.swipe_refresh_layout)
  val audioPanel: TestableAudioPanel
    get() = findViewById(R.id.audio_panel)
  val dividerView: View
    get() = findViewById(R.id.divider_view)
  val scrollView: NestedScrollView
    get() = findViewById(R.id.scroll_view)
  val partitionNameText: TextView
    get() = findViewById(R.id.secondary_title)

  private fun showVideo(reference: MediaContent4) {
    videoView.visibility = View.VISIBLE
    audioPanel.visibility = View.GONE

    // The double-bang throws if a video reference has no mediaUrl, and the activity gets no chance
    // to handle it.
    videoView.playVideo(reference.mediaUrl!!)
  }

  /**
   * Reads both account and courseware, so it must run only after onSafeCreate has assigned them. A
   * subscriber gets free scrolling in the web view; anyone else sees the VIP warning and has touch
   * moves blocked.
   */
  private fun refreshSubscription() {
    val ticketCode = courseware.ticketCode
    if (account.subscribed(ticketCode)) {
      vipWarningView.visibility = View.GONE

      webView.unblockTouchMove()
    } else {
      vipWarningView.visibility = View.VISIBLE
      vipWarningView.showUnavailable(account, accountState, ticketCode, this)

      webView.blockTouchMove()
    }
  }

  /**
   * Page init is chained after loadWithTimeout, so the JS function runs only once the page has
   * loaded. Any load or init failure finishes the activity. The media branch below runs at once
   * and does not wait for the page.
   */
  private fun showReference(reference: MediaContent4) {
    webView.loadWithTimeout().flatMap {
      val map = HashMap<String, Any>()
      map["reference"] = reference
      webView.callJsFunction("reference_page.init", map)
    }.subscribe({
      dismissCurrentDialog()
    }, {
      showErrorAndFinish(it)
    })

    if (reference.mediaType == MediaKind.video) {
      showVideo(reference)
    } else if (reference.mediaType == MediaKind.audio) {
      // The audio case keeps the panel's player so that onPause and onDestroy can pause and
      // release it.
      audioPanel.visibility = View.VISIBLE
      audioPanel.setup(reference.mediaUrl!!)
      audioPlayer = audioPanel.audioPlayer
      videoView.visibility = View.GONE
    } else {
      // Any media type other than video or audio hides both players, which leaves only the web
      // content.
      videoView.visibility = View.GONE
      audioPanel.visibility = View.GONE
    }
  }

  /**
   * doAfterTerminate stops the refresh spinner and dismisses the progress dialog after both
   * success and error. This matters because the initial load shows a progress dialog and a pull
   * shows the spinner.
   */
  private fun requestCourseware() {
    val request = ReferenceDetailRequest()
    request.setEndpoint()
    request.putToken(courseware.token)
    request(request).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
      swipeRefreshLayout.isRefreshing = false
      dismissCurrentDialog()
    }.subscribe({
      showReference(it)
    }, {
      showErrorAndFinish(it)
    })
  }

  /**
   * The same request serves both the first load and every pull-to-refresh, and each one rebuilds
   * the page from the new response.
   */
  override fun onRefresh() {
    requestCourseware()
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // The progress dialog stays up until requestCourseware or the page init dismisses it.
    showProgress("正在载入内容...")

    webView.setupVideoFullscreen(this, webViewAudioFrameLayout)

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    // Both bucket entries are required; the cast throws if either is absent, before anything reads
    // these fields.
    this.courseware = bucket.get<Any>("courseware") as Courseware
    this.schoolbook = bucket.get<Any>("schoolbook") as Schoolbook

    // The account must be set before refreshSubscription and the redo checks read it.
    this.account = this.getStudentAccount()

    setToolbarTitle(courseware.name)

    // A null or blank subhead leaves the secondary title at its layout visibility.
    if (!courseware.subhead.isNullOrBlank()) {
      partitionNameText.visibility = View.VISIBLE
      partitionNameText.text = courseware.subhead
    }

    Timber.d("Courseware: %s", courseware.id)

    headerView.clearTimes()
    headerView.showCourseware(courseware)

    headerView.detailTextView.setOnClickListener {
      CoursewareDetailDialog(this, courseware, schoolbook).show()
    }

    refreshSubscription()

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers the first load until the layout has been attached. It calls onRefresh
    // directly because setting isRefreshing does not invoke the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = false
      onRefresh()
    }

    // Pull-to-refresh only works while the content is scrolled to the top
    scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
      if (scrollY > 0) {
        // For example, scrollY 0 enables refresh and hides the divider, while scrollY 1 disables
        // refresh and shows the divider.
        swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      } else {
        swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.GONE
      }
    })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Registration is undone in onDestroy, which lets this activity receive User2 events while it
    // lives.
    EventBus.getDefault().register(this)
  }

  override fun onDestroy() {
    // Resets the web view and frees the players before the base destroy runs.
    webView.loadIndexPage()

    audioPlayer?.release()
    Jzvd.releaseAllVideos()

    super.onDestroy()

    EventBus.getDefault().unregister(this)
  }

  /**
   * Any User2 posted to the default bus triggers a recheck of the gating against the account
   * field.
   */
  @Subscribe
  fun onEventMainThread(account: User2) {
    refreshSubscription()
  }

  override fun onPause() {
    // Pausing stops the audio, releases every Jzvd video and tells the page it is inactive,
    // sending an empty payload.
    audioPlayer?.pause()
    Jzvd.releaseAllVideos()
    val data = HashMap<String, Any>()
    webView.sendEvent("page.inactive", data)
    super.onPause()
  }
}
