/*
 * Shows a listening homework text in a JavaScript bridge page alongside an audio panel, loading
 * the homework paper and the text detail together on each refresh. After loading,
 * showHomeworkState takes one of two paths. The unfinished path offers a start button that opens
 * the testing screen. The finished path enables seeking and playback. Playback is prepared lazily
 * on the first panel tap, and the mutable pendingAction holds what the next tap does, swapped as
 * player events arrive.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ListenTextDetailRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import kotterknife.bindView

import org.jetbrains.anko.intentFor

import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_homework_listening)
class ListenTextActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_listen_text_header_view)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val textableFooterLayout: HomeworkStartSection by bindView(R.id.start_layout)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val partitionNameText: TextView by bindView(R.id.secondary_title)

    lateinit var listenText: MediaContent
    var detailDialog: HomeworkDetailDialog? = null

    lateinit var audioPlayer: AudioPlayer
    /**
     * Runs when the panel is tapped after playback has ended or failed.
     */
    private var endedAction: () -> Unit = {}

    // Action run when the audio panel is tapped
    private var pendingAction: () -> Unit = {}

    /**
     * Pushes the playback position in seconds to the page; a null second throws at the !! before
     * anything is sent.
     */
    fun sendTimeUpdate(second: Double?) {
        sendPlayerMessage(mapOf(
                "target" to "player",
                "event" to "timeupdate",
                "data" to second!!
        ))
    }

    private fun bindPlayerEvents(player: Observable<PlayerEvent>,
                                 timeupdate: Observable<Double>) {
        val errorHandler = Consumer<Throwable> { }
        // Only the first ENDED event is forwarded, so the page gets one ended message per prepared
        // playback.
        disposables.add(player
                .filter { it == PlayerEvent.ENDED }
                .take(1)
                .subscribe(
                        { sendPlayerMessage(mapOf("target" to "player", "event" to "ended")) },
                        errorHandler
                )
        )
        // The first position update marks the start of playback, so the page gets a single playing
        // message before the timeupdate messages from the next subscription.
        disposables.add(timeupdate
                .take(1)
                .subscribe {
                    sendPlayerMessage(mapOf("target" to "player", "event" to "playing"))
                }
        )
        disposables.add(timeupdate.subscribe { sendTimeUpdate(it) })
    }

    private fun bindPlaybackControls(player: Observable<PlayerEvent>,
                                     timeupdate: Observable<Double>) {
        val timeupdateHandler = Consumer<Throwable> { }
        disposables.add(timeupdate
                .subscribe({
                    audioPanel.updateProgress(it, audioPlayer.duration)
                }, timeupdateHandler)
        )
        // Each player state sets the next tap's effect: while playing a tap pauses, while paused
        // it resumes, and after the end it runs endedAction.
        disposables.add(player.subscribe({
            if (it == PlayerEvent.PLAYING) {
                audioPanel.showPlayingView()
                pendingAction = { audioPlayer.pause() }
            } else if (it == PlayerEvent.PAUSED) {
                audioPanel.showResumeView()
                pendingAction = { audioPlayer.play() }
            } else if (it == PlayerEvent.ENDED) {
                audioPanel.showIdleState()
                pendingAction = { endedAction() }
            }
        }, {
            // A player stream error resets the panel the same way an ended playback does.
            audioPanel.showIdleState()
            pendingAction = { endedAction() }
        }))
    }

    private fun preparePlayer() {
        // Disposes subscriptions from an earlier preparation so listeners are not stacked on the
        // panel and page.
        disposables.clear()
        val eventSources = PlayerEvents
        // publish() gives both bind methods one shared stream that emits nothing until connect(),
        // so every subscriber is attached before the first event.
        val playerEvents = eventSources
                .filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED)
                .publish()
        val timeupdate = eventSources
                .timeUpdate(audioPlayer)
                .publish()

        bindPlaybackControls(playerEvents, timeupdate)
        bindPlayerEvents(playerEvents, timeupdate)

        audioPanel.showPlayingView()
        // A null mediaUrl passes a null Uri to loadAudio.
        val observable = audioPlayer.loadAudio(this, listenText.mediaUrl?.let { Uri.parse(it) })
        // The control button is re-enabled whether loading succeeds or fails.
        val stream = observable.doAfterTerminate {
            audioPanel.controlButton.isEnabled = true
        }
        stream.subscribe({
            // Connecting only after the audio has loaded means no events are emitted before the
            // source is ready. The connections are kept in disposables so the next preparation or
            // onDestroy cuts them.
            disposables.add(playerEvents.connect())
            disposables.add(timeupdate.connect())
            audioPlayer.play()
        }, {
            audioPanel.showIdleState()
            showError(it)
        }).addToComposite(disposables)
    }

    private fun initUnitTextPage(seekable: Boolean?) {
        // Waits for the bridge page to load before calling its init function with the HTML and the
        // seekable flag. Success dismisses the loading dialog, and failure closes the screen.
        bridgeView.loadWithTimeout().flatMap { _ ->
            val data = mapOf(
                    "content_html" to listenText.contentHtml,
                    "seekable" to seekable!!
            )
            bridgeView.callJsFunction("unit_text_page.init", data)
        }.subscribe({
            dismissCurrentDialog()
        }, {
            showErrorAndFinish(it)
        })
    }

    private fun showHomeworkState() {
        bindDetailButton()
        textableFooterLayout.visibility = View.VISIBLE
        headerView.showDeadline(workathon)
        textableFooterLayout.startButton.isEnabled = false

        // Releases any earlier playback and resets progress to 0 of 0, so a reload starts from a
        // clean panel.
        audioPlayer.release()
        audioPanel.showIdleState()
        audioPanel.updateProgress(0.0, 0.0)

        if (helper.isUnfinished) {
            showUnfinishedState()
            headerView.statusTextView.text = "未完成"
            audioPanel.visibility = View.GONE
        } else {
            headerView.showTimes(homeworkPaper!!)
            headerView.statusTextView.text = "完成"
            headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
            showFinishedState()
        }
        // The first panel tap after loading builds and starts the player.
        pendingAction = { preparePlayer() }
    }

    private fun showFinishedState() {
        textableFooterLayout.visibility = View.GONE

        // The page sends JSON with a "time" value in seconds. The player seeks there and the page
        // is told the new position, so its highlight follows the seek.
        bridgeView.registerHandler("unit_text.seek") { data ->
            val message = GsonHelper.fromJson2(data, HashMap::class.java) as HashMap<*, *>
            val time = message["time"] as Double
            audioPlayer.seekToSeconds(time)
            sendTimeUpdate(time)
        }

        // With no audio URL there is nothing to play, so the panel stays hidden.
        if (listenText.mediaUrl == null) {
            audioPanel.visibility = View.GONE
            textableFooterLayout.visibility = View.GONE
        } else {
            audioPanel.visibility = View.VISIBLE
        }

        initUnitTextPage(true)
    }

    private fun showUnfinishedState() {
        // Seeking is disabled in the page until the homework is done.
        initUnitTextPage(false)
        textableFooterLayout.startButton.isEnabled = true
        audioPlayer.stop()
        headerView.spentTimeTextView.text = "所用时间: 尚未完成"
        textableFooterLayout.showCoursewareEstimateTime(listenText)

        textableFooterLayout.startButton.setOnClickListener {
            // Without a subscription to this ticket code, a reminder dialog is shown instead of
            // starting.
            if (!account.subscribed(homework.ticketCode)) {
                AccountReminderDialog(this, accountState, account, homework.ticketCode, true).show()
                return@setOnClickListener
            }
            mixpanel.trackEventWithProps("学生开始作业练习", workathon, homework, workathon.clazz, homework.schoolbook, listenText)
            startActivityForResult(intentFor<ListenTextTestingActivity>(
                    "listenText" to listenText,
                    "homework" to homework,
                    "workathon" to workathon,
                    "subject" to subject
            ), 0)
            // Keeps the screen on once the testing screen has been launched.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun reloadData() {
        // Posting lets the refresh indicator show after layout. Setting isRefreshing does not call
        // the listener, so onRefresh is called directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun requestListenText(): Observable<MediaContent> {
        val request = ListenTextDetailRequest().apply {
            setEndpoint()
            putToken(homework.coursewareToken)
        }
        return request(request)
    }

    private fun bindDetailButton() {
        headerView.detailShowTextView.setOnClickListener {
            detailDialog = HomeworkDetailDialog(
                    this,
                    workathon,
                    homework,
                    homeworkPaper,
                    null,
                    listenText.code
            )
            detailDialog?.show()
        }
    }

    fun sendPlayerMessage(message: Map<String, Any>) {
        bridgeView.sendEvent("unit_text_page.player", message)
    }

    override fun onRefresh() {
        val paperBoxes = fetchHomeworkQuestions()
        val listenTexts = requestListenText()
        // zip waits for both requests and pairs their single results. If either fails, the error
        // handler runs and neither state view is shown.
        Observable.zip(paperBoxes, listenTexts, BiFunction { homeworkPaperBox, listenText ->
            homeworkPaper = homeworkPaperBox.homeworkPaper
            this.listenText = listenText
            "OK"
        }).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action {
            swipeRefreshLayout.isRefreshing = false
            dismissCurrentDialog()
        }).subscribe(Consumer {
            headerView.showTimes(homeworkPaper)
            showHomeworkState()
        }, Consumer {
            showError(it)
        })
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle(homework.coursewareName)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        showProgress("正在加载数据...")

        partitionNameText.visibility = View.VISIBLE
        // listOfNotNull drops a null subhead, so the title is just the fixed label; with a subhead
        // such as "A", it becomes label + " - A".
        partitionNameText.text = listOfNotNull("课本听力", homework.coursewareSubhead).joinToString(" - ")

        audioPlayer = AudioPlayer()

        audioPanel.controlButton.isEnabled = true
        audioPanel.setOnClickListener { pendingAction() }

        // Until data loads, a tap runs endedAction.
        pendingAction = { endedAction() }

        headerView.statusTextView.visibility = View.VISIBLE
        headerView.showDeadline(workathon)

        swipeRefreshLayout.setOnRefreshListener(this)
        reloadData()

        // Pull-to-refresh works only when scrolled to the top, for example scrollY 0; at scrollY 5
        // it is disabled and the divider is shown.
        scrollView.setOnScrollChangeListener({ _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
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
        // A result code equal to the companion's 201 shows the finished dialog and reloads, moving
        // the page to its finished state.
        if (resultCode == ListenTextActivity.requestCode) {
            CoursewareFinishedDialog(this).showForHomework(homework)
            reloadData()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Stops all stream callbacks before the player is released.
        disposables.clear()
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Playback pauses when the screen leaves the foreground. The PAUSED event then makes the
        // next tap resume.
        audioPlayer.pause()
        super.onPause()
    }
    companion object {
        val requestCode: Int = 201
    }
}
