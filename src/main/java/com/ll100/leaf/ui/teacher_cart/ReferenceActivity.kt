/*
 * Shows one reference item: its name and optional subtitle, a header with an estimate, a web page
 * initialised with the reference data, and either a video player or an audio panel depending on
 * its media type. The reference is read from the bucket on create. A deferred refresh then
 * requests it again by token, and the response goes to loadReference, which feeds the web view and
 * picks the media panel. Pull-to-refresh repeats that request and is enabled only while the scroll
 * view is at the top. Pausing stops audio and video and tells the page it is inactive, and
 * destroying also releases the audio player.
 */
package com.ll100.leaf.ui.teacher_cart

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.Jzvd
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ReferenceRequest
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_taught.StudyTestableHeader
import com.ll100.leaf.ui.teacher_taught.TeacherTaughtFooterSection
import com.ll100.leaf.ui.testable.CoursewareDetailDialog
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.HashMap
import lib.common.layout.ContentLayout
import timber.log.Timber

@ContentLayout(R.layout.activity_teacher_study_reading)
class ReferenceActivity() : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
  private val webView: JsBridgeView by lazy { findViewById(R.id.study_reference_webView) }
  private val headerView: StudyTestableHeader by lazy { findViewById(R.id.study_test_paper_header_view) }
  private val webViewAudioFrameLayout: FrameLayout by lazy { findViewById(R.id.webview_audio) }
  private val swipeRefreshLayout: SwipeRefreshLayout by lazy { findViewById(R.id.swipe_refresh_layout) }
  private val videoView: CommonVideoView by lazy { findViewById(R.id.reference_video_view) }
  private val footerSection: TeacherTaughtFooterSection by lazy { findViewById(R.id.start_layout) }
  private val audioPanel: TestableAudioPanel by lazy { findViewById(R.id.audio_panel) }
  /**
   * Set only when an audio reference is loaded and null otherwise, which is why onPause and
   * onDestroy use safe calls on it.
   */
  private var audioPlayer: AudioPlayer? = null
  private val dividerView: View by lazy { findViewById(R.id.divider_view) }
  private val scrollView: NestedScrollView by lazy { findViewById(R.id.scroll_view) }
  private val partitionNameText: TextView by lazy { findViewById(R.id.secondary_title) }
  /**
   * Assigned in onSafeCreate before the first refresh runs; its token is what onRefresh requests.
   */
  lateinit var reference: MediaContent4 // 页面所要显示的reference，不能为NULL

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    showProgress("正在载入内容...")
    webView.setupVideoFullscreen(this, webViewAudioFrameLayout)
    // The cast throws if the bucket entry is absent or is not a MediaContent4, so it must be
    // stored there before this screen starts.
    reference = bucket.get<Any>("reference") as MediaContent4

    setToolbarTitle(reference.name)

    if (!reference.subhead.isNullOrBlank()) {
      partitionNameText.visibility = View.VISIBLE
      partitionNameText.text = reference.subhead
    }

    Timber.d("Courseware: %s", reference.id)
    headerView.showUnrecorded()
    headerView.showEstimateTime(reference)

    headerView.detailTextView.setOnClickListener{
      CoursewareDetailDialog(this, reference, null).show()
    }

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the first load runs after the layout is attached; the spinner is kept off because
    // the progress dialog already covers this load.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = false
      onRefresh()
    }
    footerSection.visibility = View.GONE

    scrollView.setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
      // 滑动后隐藏下拉刷新
      if (scrollY > 0) {
        swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      } else {
        swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.GONE
      }
    }
  }

  override fun onRefresh() {
    val request = ReferenceRequest().apply {
      useReferenceEndpoint()
      setToken(reference.token)
    }

    request(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally {
        swipeRefreshLayout.isRefreshing = false
        dismissCurrentDialog()
      }
      .subscribe({ r ->
        loadReference(r)
      }, {
        this.showErrorAndFinish(it)
      })
  }

  private fun showVideo(reference: MediaContent4) {
    videoView.visibility = View.VISIBLE
    audioPanel.visibility = View.GONE
    // Video references must carry a non-null mediaUrl, or the !! throws; audio references have the
    // same rule.
    videoView.playVideo(reference.mediaUrl!!)
  }

  private fun loadReference(b: MediaContent4) {
    // The page load and the JS init run asynchronously while the media panel below is set up at
    // once; a load timeout or an init failure closes the screen.
    webView.loadWithTimeout().flatMap {
      val args = HashMap<String, Any>()
      args["reference"] = b
      webView.callJsFunction("reference_page.init", args)
    }.subscribe({
      dismissCurrentDialog()
    }, {
      this.showErrorAndFinish(it)
    })

    when(b.mediaType) {
      MediaKind.video -> showVideo(b)
      MediaKind.audio -> {
        audioPanel.visibility = View.VISIBLE
        audioPanel.setup(b.mediaUrl!!)
        audioPlayer = audioPanel.audioPlayer
        videoView.visibility = View.GONE
      }
      else -> {
        videoView.visibility = View.GONE
        audioPanel.visibility = View.GONE
      }
    }
  }

  override fun onDestroy() {
    webView.loadIndexPage()
    audioPlayer?.release()
    Jzvd.releaseAllVideos()
    super.onDestroy()
  }

  override fun onPause() {
    audioPlayer?.pause()
    Jzvd.releaseAllVideos()
    // Sends an event with an empty payload so the page can react to leaving the foreground.
    webView.sendEvent("page.inactive", HashMap<String, Any>())
    super.onPause()
  }
}
