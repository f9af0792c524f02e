/*
 * Shows a courseware's reference material to a teacher and lets them publish it to classes. The
 * reference is fetched by courseware token and passed to a JS page in the web view, while a video
 * player or audio panel is shown depending on its media type. Courseware, schoolbook and textbook
 * come from the bucket, and earlier homeworks from the intent; the footer shows these, and its
 * publish button opens the class list. Pull to refresh re-runs the request and is enabled only
 * while scrolled to the top. Playback is paused or released when the page pauses or is destroyed.
 */
package com.ll100.leaf.ui.teacher_taught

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
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.CoursewareDetailDialog
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.Serializable
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@ContentLayout(R.layout.activity_teacher_study_reading)
class ReferenceActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
  val webView: JsBridgeView by bindView(R.id.study_reference_webView) // 资源加载
  val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
  val webViewAudioFrameLayout: FrameLayout by bindView(R.id.webview_audio)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  val videoView: CommonVideoView by bindView(R.id.reference_video_view)
  val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
  val footerSection: TeacherTaughtFooterSection by bindView(R.id.start_layout)
  val dividerView: View by bindView(R.id.divider_view)
  val scrollView: NestedScrollView by bindView(R.id.scroll_view)
  val partitionNameText: TextView by bindView(R.id.secondary_title)

  lateinit var courseware: Courseware
  lateinit var schoolbook: Schoolbook
  lateinit var textbook: CoursewareCategory
  /**
   * Set only for audio references, so null means there is nothing to pause or release.
   */
  private var audioPlayer: AudioPlayer? = null
  private var homeworks: List<CoursewareDetail> = mutableListOf()

  /**
   * Requires a non-null mediaUrl for video references.
   */
  private fun showVideo(reference: MediaContent4) {
    videoView.visibility = View.VISIBLE
    audioPanel.visibility = View.GONE
    videoView.playVideo(reference.mediaUrl!!)
  }

  private fun loadReference(reference: MediaContent4) {
    // Calls reference_page.init only after the web view has loaded. Any load or init error ends
    // the activity through showErrorAndFinish.
    webView.loadWithTimeout().flatMap {
      val data = HashMap<String, Any>()
      data["reference"] = reference
      webView.callJsFunction("reference_page.init", data)
    }.subscribe({
      dismissCurrentDialog()
    }, { e ->
      showErrorAndFinish(e)
    })

    // Runs at once, outside the web view chain, so media setup does not wait for the JS page to
    // initialise.
    if (reference.mediaType == MediaKind.video) {
      showVideo(reference)
    } else if (reference.mediaType == MediaKind.audio) {
      audioPanel.visibility = View.VISIBLE
      audioPanel.setup(reference.mediaUrl!!)
      // Kept so that onPause and onDestroy can reach the panel's player.
      audioPlayer = audioPanel.audioPlayer
      videoView.visibility = View.GONE
    } else {
      videoView.visibility = View.GONE
      audioPanel.visibility = View.GONE
    }
  }

  private fun requestReference() {
    request(ReferenceRequest().apply {
      useReferenceEndpoint()
      setToken(courseware.token)
    }).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
      swipeRefreshLayout.isRefreshing = false
      dismissCurrentDialog()
    }
      .subscribe({ reference ->
        loadReference(reference)
      }, { e ->
        showErrorAndFinish(e)
      })
  }

  override fun onRefresh() {
    requestReference()
  }

  fun openClazzList() {
    // Publishes exactly this one courseware, tagged with the current schoolbook and textbook ids.
    val choseCoursewares = listOf(CoursewareRef(courseware, null, schoolbook.id, textbook.id))
    startActivity(intentFor<ClazzListActivity>(
      "choseCoursewares" to (choseCoursewares as Serializable),
      "subjectId" to schoolbook.subjectId,
    ))
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    showProgress("正在载入内容...")

    webView.setupVideoFullscreen(this, webViewAudioFrameLayout)

    // All three bucket entries must be present; a missing one throws at the !!.
    this.courseware = bucket.get<Courseware>("courseware")!!
    this.schoolbook = bucket.get<Schoolbook>("schoolbook")!!
    this.textbook = bucket.get<CoursewareCategory>("textbook")!!
    // The homeworks are shown by the footer as published info.
    this.homeworks = intent.extras!!.getSerializable("homeworks") as List<CoursewareDetail>

    setToolbarTitle(courseware.name)
    if (!courseware.subhead.isNullOrBlank()) {
      partitionNameText.visibility = View.VISIBLE
      partitionNameText.text = courseware.subhead
    }
    Timber.d("Courseware: %s", courseware.id)

    headerView.showUnrecorded()
    headerView.showEstimateTime(courseware)
    headerView.detailTextView.setOnClickListener {
      CoursewareDetailDialog(this, courseware, schoolbook).show()
    }
    // 将刷新安排在下一个事件循环中
    swipeRefreshLayout.setOnRefreshListener(this)
    // The spinner is turned off because the first load is covered by the progress dialog from
    // showProgress.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = false
      onRefresh()
    }

    footerSection.visibility = View.VISIBLE
    // Hides the start-testing entry, so the footer only offers publishing here.
    footerSection.startTestingTextView.visibility = View.GONE
    footerSection.setPublishedInfo(homeworks)
    footerSection.publishButton.setOnClickListener {
      openClazzList()
    }

    // Refresh is allowed only at the very top. For example, scrollY 40 disables it and shows the
    // divider; scrolling back to 0 reverses both.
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

  override fun onDestroy() {
    // Replaces the reference page in the web view before the players are released.
    webView.loadIndexPage()
    if (audioPlayer != null) {
      audioPlayer!!.release()
    }
    Jzvd.releaseAllVideos()
    super.onDestroy()
  }

  override fun onPause() {
    if (audioPlayer != null) {
      audioPlayer!!.pause()
    }
    Jzvd.releaseAllVideos()
    // Tells the JS page it is inactive, with an empty payload.
    webView.sendEvent("page.inactive", HashMap<String, Any>())
    super.onPause()
  }
}
