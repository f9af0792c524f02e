/*
 * Shows a teacher one listening courseware: it loads the courseware's text and audio, renders the
 * text in a JavaScript bridge page, and plays the audio from a panel whose click action changes
 * with the player's state. onSafeCreate reads the courseware, schoolbook, textbook and homeworks,
 * then starts a first refresh. onRefresh fetches a MediaContent, and initPlayer uses it to set up
 * the page and the panel. The first panel click runs prepareAudio, which builds shared player
 * streams, wires the UI and the page to them, and connects them only once the audio has loaded.
 * All player subscriptions live in the disposables composite, which prepareAudio clears on every
 * run.
 */
package com.ll100.leaf.ui.teacher_taught

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ListenTextRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.CoursewareDetailDialog
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor
import java.io.Serializable
import timber.log.Timber

@ContentLayout(R.layout.activity_teacher_study_listening)
class ListenTextActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    // Runs when the audio panel is clicked; replaced as the player changes state
    private var clickAction: () -> Unit = {}
    private var completeAction: () -> Unit = {}

    lateinit var audioPlayer: AudioPlayer

    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val footerSection: TeacherTaughtFooterSection by bindView(R.id.start_layout)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val coursewareTypeTitle: TextView by bindView(R.id.courseware_type_title)

    lateinit var courseware: Courseware
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: CoursewareCategory
    /**
     * Starts as an empty list, but onSafeCreate overwrites it with the "homeworks" extra, so the
     * footer sees the passed list.
     */
    private var homeworks: List<CoursewareDetail> = ArrayList()

    /**
     * Set only when onRefresh succeeds; initPlayer, initWebPage and prepareAudio read it, so they
     * must run after a successful load.
     */
    lateinit var listenText: MediaContent

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        courseware = bucket.get<Any>("courseware") as Courseware
        schoolbook = bucket.get<Any>("schoolbook") as Schoolbook
        textbook = bucket.get<Any>("textbook") as CoursewareCategory
        // The intent must carry a "homeworks" serializable list; if the extra is missing, the null
        // value fails the cast to a non-null List.
        homeworks = intent.extras?.getSerializable("homeworks") as List<CoursewareDetail>

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle(courseware.name)
        // listOfNotNull drops a null subhead, so the title is the fixed label alone, or the label,
        // " - ", and the subhead.
        coursewareTypeTitle.text = listOfNotNull("课本听力", courseware.subhead).joinToString(separator = " - ")
        headerView.showUnrecorded()
        headerView.showEstimateTime(courseware)
        headerView.detailTextView.setOnClickListener {
            CoursewareDetailDialog(this@ListenTextActivity, courseware, schoolbook).show()
        }

        audioPlayer = AudioPlayer()
        audioPanel.controlButton.isEnabled = true
        audioPanel.setOnClickListener {
            clickAction()
        }

        // Until content arrives, a click runs completeAction, which is the empty lambda it was
        // declared with; initPlayer later switches the click to prepareAudio.
        clickAction = { completeAction() }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing in code does not fire the refresh listener, so onRefresh is called
        // directly; post defers both until the layout is attached, so the spinner can show.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        footerSection.visibility = View.VISIBLE
        footerSection.setPublishedInfo(homeworks)
        footerSection.startTestingTextView.visibility = View.GONE
        footerSection.publishButton.setOnClickListener { openClazzList() }
        // Pull-to-refresh only at the top; the divider shows once the content is scrolled
        scrollView.setOnScrollChangeListener { v: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > 0 == true) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }
    }

    override fun onRefresh() {
        showProgress("正在载入内容...")

        request(ListenTextRequest().apply {
            setPath()
            setToken(courseware.token)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                // doAfterTerminate runs on both success and error, so the dialog and the spinner
                // are always cleared.
                dismissCurrentDialog()
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe(
                {
                    listenText = it
                    // Every refresh reruns initPlayer, which releases the player and resets the
                    // panel for the new content.
                    initPlayer()
                },
                { showError(it) }
            )
    }

    private fun prepareAudio() {
        // Clearing drops the previous run's handlers and stream connections, so running again
        // after ENDED does not stack duplicate subscribers.
        disposables.clear()
        // publish() makes these shared, connectable streams; both binders subscribe before
        // connect(), so neither misses the first events.
        val events = PlayerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val timeUpdate = PlayerEvents.timeUpdate(audioPlayer).publish()

        bindPlayerUi(events, timeUpdate)
        bindPageEvents(events, timeUpdate)

        // The playing view shows at once, while loading is still in progress.
        audioPanel.showPlayingView()

        // When loading ends, success or failure, the control button is re-enabled.
        val source = audioPlayer.loadAudio(this, listenText.mediaUrl?.let { Uri.parse(it) })
            .doAfterTerminate { audioPanel.controlButton.isEnabled = true }
            .subscribe(
                {
                    // The shared player streams start emitting once the audio is ready
                    disposables.add(events.connect())
                    disposables.add(timeUpdate.connect())
                    audioPlayer.play()
                },
                { error ->
                    audioPanel.showIdleState()
                    showError(error)
                }
            )

        // The load subscription is also tracked, so the next clear cancels a load that is still
        // pending.
        source.addToComposite(disposables)
    }

    private fun initWebPage() {
        // The page must finish loading before the init call. A load or init failure shows an error
        // and closes the activity.
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJsFunction("unit_text_page.init", mapOf("content_html" to listenText.contentHtml, "seekable" to true))
        }.subscribe(
            {
                dismissCurrentDialog()
            },
            {
                showErrorAndFinish(it)
            }
        )

        // The page sends JSON such as {"time": 12.5}. Gson reads JSON numbers as Double, hence the
        // cast. That value seeks the player to 12.5 s and is echoed back as a timeupdate so the
        // page stays in sync.
        bridgeView.registerHandler("unit_text.seek") { data ->
            val response = GsonHelper.fromJson2<HashMap<*, *>>(data, HashMap::class.java) as HashMap<*, *>
            val time = response["time"] as Double
            audioPlayer.seekToSeconds(time)
            sendTimeUpdate(time)
        }
    }

    private fun initPlayer() {
        audioPlayer.release()
        audioPanel.showIdleState()
        initWebPage()
        // Both null and "" hide the panel, so prepareAudio cannot be reached by a click without a
        // media URL.
        if (listenText.mediaUrl.isNullOrEmpty()) {
            audioPanel.visibility = View.GONE
        } else {
            audioPanel.visibility = View.VISIBLE
        }
        clickAction = { prepareAudio() }
        Timber.d("ListenText: %s", listenText.id)
    }

    override fun onPause() {
        // Pauses playback whenever the activity leaves the foreground.
        audioPlayer.pause()
        super.onPause()
    }

    override fun onDestroy() {
        audioPlayer.release()
        super.onDestroy()
    }

    fun openClazzList() {
        val data = listOf(CoursewareRef(courseware, null, schoolbook.id, textbook.id))
        // The list is passed as a Serializable extra, together with the schoolbook's subject id.
        startActivity(intentFor<ClazzListActivity>("choseCoursewares" to data as Serializable, "subjectId" to schoolbook.subjectId))
    }

    fun sendPlayerEvent(data: Map<String, Any>) {
        bridgeView.sendEvent("unit_text_page.player", data)
    }

    /**
     * second!! throws on null; every caller shown here passes a non-null Double.
     */
    fun sendTimeUpdate(second: Double?) {
        sendPlayerEvent(mapOf(
                "target" to "player",
                "event" to "timeupdate",
                "data" to second!!
        ))
    }

    fun bindPageEvents(events: Observable<PlayerEvent>, timeUpdate: Observable<Double>) {
        disposables.add(
            events.filter { event -> event == PlayerEvent.ENDED }.take(1L).subscribe(
                {
                    sendPlayerEvent(mapOf("target" to "player", "event" to "ended"))
                }, {  }
            )
        )

        disposables.add(
            timeUpdate.take(1L).subscribe {
                sendPlayerEvent(mapOf("target" to "player", "event" to "playing"))
            }
        )

        disposables.add(
            timeUpdate.subscribe {
                // Every later tick is forwarded to the page as a timeupdate with the current
                // second.
                sendTimeUpdate(it)
            }
        )
    }

    fun bindPlayerUi(events: Observable<PlayerEvent>, timeUpdate: Observable<Double>) {
        disposables.add(
            timeUpdate.subscribe(
                { audioPanel.updateProgress(it, audioPlayer.duration) },
                {  }
            )
        )

        disposables.add(
            events.subscribe(
                {
                    if (it == PlayerEvent.PLAYING) {
                        audioPanel.showPlayingView()
                        // Each state sets what the next click does: pause while playing, resume
                        // while paused, prepareAudio after the end, and completeAction after an error.
                        clickAction = { audioPlayer.pause() }
                    } else if (it == PlayerEvent.PAUSED) {
                        audioPanel.showResumeView()
                        clickAction = { audioPlayer.play() }
                    } else if (it == PlayerEvent.ENDED) {
                        audioPanel.showIdleState()
                        clickAction = { prepareAudio() }
                    }
                },
                {
                    // A stream error resets the panel to idle, and the next click runs
                    // completeAction.
                    audioPanel.showIdleState()
                    clickAction = { completeAction() }
                }
            )
        )
    }
}
