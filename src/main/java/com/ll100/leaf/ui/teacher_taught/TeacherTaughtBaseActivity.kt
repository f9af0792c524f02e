/*
 * Shows a teacher a courseware's speakable text, reloads it by pull-to-refresh, and lets the
 * teacher publish it to classes. On create it reads the courseware, schoolbook, textbook and
 * homework list, then starts a refresh: loadContent runs loadPage, then submitAnswers, which loads
 * the bridge data and builds a RecordSession. No recording is made here: observeRecording emits
 * false and submitEntries emits "OK". When a child screen returns a SpeakableRecord, showResult
 * replaces the footer with the result header, fills the JS page and shows the audio panel, whose
 * player is paused and released with the activity.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.reflect.TypeToken
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.CoursewareDetailDialog
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.vendor.speech.RecordSession
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.io.Serializable

@ContentLayout(R.layout.activity_teacher_study_speakable_base)
abstract class TeacherTaughtBaseActivity : AbstractSpeakableActivity(),
  SwipeRefreshLayout.OnRefreshListener {

  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
  val headerView by bindView<StudyTestableHeader>(R.id.study_speakable_text_header)
  val coursewareTypeTitle by bindView<TextView>(R.id.courseware_type_title)
  val audioPanel by bindView<TestableAudioPanel>(R.id.audio_panel)
  val footerSection by bindView<TeacherTaughtFooterSection>(R.id.start_layout)
  val dividerView by bindView<View>(R.id.divider_view)
  val scrollView by bindView<NestedScrollView>(R.id.scroll_view)

  override val jsBridgeView by bindView<JsBridgeView>(R.id.study_repeat_text_webview)
  override lateinit var layout: RelativeLayout
  override lateinit var scoreConfig: RankMode

  lateinit var textbook: CoursewareCategory

  /**
   * Filled from the intent in onSafeCreate and passed to the footer so it can show where this
   * courseware is already published.
   */
  private var homeworks: List<CoursewareDetail> = mutableListOf()

  private fun startRefresh() {
    // Posting waits until the layout is attached so the spinner can show. onRefresh is called by
    // hand because setting isRefreshing from code does not fire the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  /**
   * The audio panel stays hidden until showResult has a record to play.
   */
  private fun setupFooter() {
    footerSection.visibility = View.VISIBLE
    footerSection.setPublishedInfo(homeworks)
    footerSection.startTestingTextView.visibility = View.VISIBLE
    footerSection.publishButton.setOnClickListener{ openClazzList()}
    audioPanel.visibility = View.GONE
  }

  override fun onRefresh() {
    loadContent()
  }

  override fun finishSpeaking() {}

  override fun observeRecording(): Observable<Boolean> {
    return Observable.just(false)
  }

  override fun submitEntries(entries: List<RecordingAssessment>):Observable<String> {
    return Observable.just("OK")
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    showProgress("正在载入内容...")
    courseware = bucket.get<Any>("courseware") as Courseware
    schoolbook = bucket.get<Any>("schoolbook") as Schoolbook
    textbook = bucket.get<Any>("textbook") as CoursewareCategory

    // Extras must be present or the !! throws; the cast to the list type is unchecked.
    homeworks = intent.extras!!.getSerializable("homeworks") as List<CoursewareDetail>

    headerView.showEstimateTime(courseware)
    headerView.detailTextView.setOnClickListener {
      CoursewareDetailDialog(this, courseware, schoolbook).show()
    }

    setToolbarTitle(courseware.name)
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    swipeRefreshLayout.setOnRefreshListener(this)
    // The refresh is only posted here, so setupFooter and the scroll listener are set up before
    // loading starts.
    startRefresh()
    initSpeechEngine()

    setupFooter()
    // Pull-to-refresh only works at the top; the divider shows once the content is scrolled.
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

  fun openClazzList() {
    // Publishing sends a single-item list, passed as Serializable, with the schoolbook's subject
    // id so the class list can filter by subject.
    val choseCoursewares = listOf(CoursewareRef(courseware, null, schoolbook.id, textbook.id))
    startActivity(intentFor<ClazzListActivity>(
        "choseCoursewares" to choseCoursewares as Serializable,
        "subjectId" to schoolbook.subjectId
    ))
  }

  fun showResult() {
    footerSection.visibility = View.GONE
    // settings is non-null here because onActivityResult assigns it just before calling this.
    headerView.showSpeakableRecordHead(settings!!, courseware.standard)
    // Keeps the screen on no longer once a finished result is shown.
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val initData: MutableMap<String, Any> = mutableMapOf(
        "content_html" to speakableText.contentHtml,
        "score_type" to courseware.standard.toString(),
        "entries" to settings!!.entries
    )

    // The page must finish loading before repeat_text_page.init is called. The returned JSON
    // becomes the MediaClip list in speakableItems, and any failure closes the screen with an
    // error.
    jsBridgeView.loadWithTimeout()
        .flatMap { jsBridgeView.callJsFunction("repeat_text_page.init", initData) }
        .subscribe({
          val type = object : TypeToken<List<MediaClip>>() {}.type
          speakableItems = GsonHelper.fromJson2<MutableList<MediaClip>>(it, type)
        }, {
          showErrorAndFinish(it)
        })

    audioPanel.setup(settings!!.audioUrl())
    // Taking the panel's player means onPause and onDestroy act on the player that is actually
    // playing.
    audioPlayer = audioPanel.audioPlayer
    audioPanel.visibility = View.VISIBLE
  }

  protected fun submitAnswers() {
    headerView.showUnfinished()
    // Starts with an empty entry list. The subscription state for the courseware's ticket code
    // decides what bridge data is loaded.
    loadBridgeData(mutableListOf(), account.subscribed(courseware.ticketCode))
        .subscribe({
          // The evaluator is sized by itemCount(), so it is built only after the bridge data has
          // loaded.
          evaluator = RecordSession(itemCount(), accountState.recordingDir)
          dismissCurrentDialog()
        }, {
          showErrorAndFinish(it)
        })
  }

  protected open fun loadContent() {
    loadPage()
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally {
          swipeRefreshLayout.isRefreshing = false
          dismissCurrentDialog()
        }
        .subscribe({ submitAnswers() }, {
          showErrorAndFinish(it)
        })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only the result code is checked; any request that returns this code with a record shows the
    // result.
    if (resultCode == TeacherStudySpeakableTextActivity.resultCode) {
      settings = data!!.getSerializableExtra("speakableRecord") as SpeakableRecord
      showResult()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  public override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // The history menu appears only after a record exists.
    if (settings != null) {
      menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
    }
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    super.onDestroy()
    // super runs first, then the player's resources are freed.
    audioPlayer.release()
  }

  public override fun onPause() {
    audioPlayer.pause()
    super.onPause()
  }
}
