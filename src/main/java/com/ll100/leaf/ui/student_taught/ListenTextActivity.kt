/*
 * Shows a listening text as a web page in a JS bridge view, with an audio panel that plays the
 * matching audio. On create, the screen reads the courseware and schoolbook from the bucket, fills
 * the header, and starts the first load through the swipe refresh. Each refresh fetches the text,
 * stores it in listenText and calls setupListenText. That resets the player, sends the HTML to the
 * page, and makes the next panel tap call playAudio. From then on, player events decide what a
 * panel tap does: pause, resume or completionAction. Time updates are forwarded to the page, and
 * seek requests from the page move the player.
 */
package com.ll100.leaf.ui.student_taught

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ListenTextDetailRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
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
import timber.log.Timber

@ContentLayout(R.layout.activity_study_listening)
class ListenTextActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    val headerView by bindView<StudyTestableHeader>(R.id.study_test_paper_header_view)
    val bridgeView by bindView<JsBridgeView>(R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val audioPanel by bindView<TestableAudioPanel>(R.id.audio_panel)
    val dividerView by bindView<View>(R.id.divider_view)
    val scrollView by bindView<NestedScrollView>(R.id.scroll_view)
    val partitionNameText by bindView<TextView>(R.id.secondary_title)

    lateinit var schoolbook: Schoolbook
    lateinit var courseware: Courseware
    lateinit var audioPlayer: AudioPlayer
    lateinit var listenText: MediaContent

    /**
     * Holds every subscription of the current playback. playAudio clears it first, so streams from
     * an earlier play stop before new ones start.
     */
    val disposables2 = CompositeDisposable()
    /**
     * Runs when the panel is tapped after playback ended or failed, and before content loads. It
     * is private and never reassigned here, so those taps do nothing.
     */
    private var completionAction: () -> Unit = {}
    /**
     * What a tap on the audio panel does. It is rebound on each state change: load, PLAYING,
     * PAUSED, ENDED or error.
     */
    private var playbackAction: () -> Unit = {}

    /**
     * After the page loads within its timeout, calls the page's init with the content HTML and
     * seeking enabled. Success dismisses the loading dialog, and any failure shows the error and
     * finishes the screen.
     */
    private fun initJsBridge() {
        // 当网页加载完成后初始化
        bridgeView.loadWithTimeout().flatMap {
            val details = mapOf(
                "content_html" to listenText.contentHtml,
                "seekable" to true
            )
            bridgeView.callJsFunction("unit_text_page.init", details)
        }.subscribe(
            { dismissCurrentDialog() },
            { error -> showErrorAndFinish(error) }
        )

        // 注册 Seek 事件
        bridgeView.registerHandler("unit_text.seek") { data ->
            val jsonMap = GsonHelper.fromJson2(data, HashMap::class.java) as HashMap<*, *>
            // The page must send time as a floating number of seconds, or this cast fails.
            val seconds = jsonMap["time"] as Double
            // 移动音频到指定位置
            audioPlayer.seekToSeconds(seconds)
            // Echoes the new position to the page at once, without waiting for the player's next
            // time update.
            notifyTimeUpdate(seconds)
        }
    }

    private fun setupListenText() {
        // Drops any audio from earlier content, so a refresh leaves nothing playing.
        audioPlayer.release()
        audioPanel.showIdleState()
        initJsBridge()
        // Without a media URL, the panel is hidden and no tap can reach playAudio.
        audioPanel.visibility = if (listenText.mediaUrl.isNullOrEmpty()) View.GONE else View.VISIBLE

        playbackAction = {
            playAudio()
        }

        Timber.d("ListenText: %s", listenText.id)
    }

    fun playAudio() {
        // 监听 Audio 播放状态
        disposables2.clear()

        // publish makes these streams shared and connectable. Every subscriber sees the same
        // events, and nothing flows until connect is called.
        val events = PlayerEvents.filtered(
            audioPlayer,
            PlayerEvent.PLAYING,
            PlayerEvent.PAUSED,
            PlayerEvent.ENDED
        ).publish()
        val timeUpdate = PlayerEvents.timeUpdate(audioPlayer).publish()

        // Subscribers attach before connect, so none of them misses the first PLAYING or time
        // update.
        bindPlaybackControls(events, timeUpdate)
        bindPlaybackReporting(events, timeUpdate)

        audioPanel.showPlayingView()

        val audioUri = listenText.mediaUrl?.let { Uri.parse(it) }

        // doFinally re-enables the control button whether loading succeeds or fails.
        val subscrubers = audioPlayer.loadAudio(this, audioUri)
            .doFinally { audioPanel.controlButton.isEnabled = true }
            .subscribe(
                {
                    // Streams connect only once the audio has loaded. Their handles go into
                    // disposables2, so the next clear disconnects them.
                    disposables2.add(events.connect())
                    disposables2.add(timeUpdate.connect())

                    audioPlayer.play()
                },
                { error ->
                    audioPanel.showIdleState()
                    showError(error)
                }
            )
        // Lets the next playAudio cancel a load that is still pending.
        subscrubers.addToComposite(disposables2)
    }

    fun notifyTimeUpdate(second: Double?) {
        // A null second throws here; the callers in this class pass non-null values.
        postPlayerMessage(mapOf("target" to "player", "event" to "timeupdate", "data" to second!!))
    }

    fun postPlayerMessage(data: Map<String, Any>) {
        bridgeView.sendEvent("unit_text_page.player", data)
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        // Both values must already be in the bucket with these types, or the cast throws.
        courseware = bucket.get<Any>("courseware") as Courseware
        schoolbook = bucket.get<Any>("schoolbook") as Schoolbook

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle(courseware.name)

        // listOfNotNull drops a null subhead. "Unit 1" gives "课本听力 - Unit 1", and null gives only
        // "课本听力".
        partitionNameText.text = listOfNotNull("课本听力", courseware.subhead)
            .joinToString(" - ")

        headerView.clearTimes()
        headerView.showCourseware(courseware)

        headerView.detailTextView.setOnClickListener {
            CoursewareDetailDialog(this, courseware, schoolbook).show()
        }

        audioPlayer = AudioPlayer()

        audioPanel.controlButton.isEnabled = true
        audioPanel.setOnClickListener {
            playbackAction()
        }

        // Until content loads, a tap runs completionAction.
        playbackAction = {
            completionAction()
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the layout is attached, so the refresh spinner shows before the
        // first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            // 第一次进到页面刷新数据
            onRefresh()
        }

        // Once the content is scrolled down, a downward pull scrolls back instead of refreshing,
        // and the divider marks the scrolled edge.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            // 当 ScrollView 滑动时，禁用 SwipeRefresh
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }
    }

    /**
     * Fetches the text by the courseware token and handles the result on the main thread. Success
     * replaces listenText and resets the player and page. Both outcomes hide the dialog and the
     * spinner.
     */
    override fun onRefresh() {
        showProgress("正在载入内容...")
        val detailRequest = ListenTextDetailRequest()
        detailRequest.setEndpoint()
        detailRequest.putToken(courseware.token)
        request(detailRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dismissCurrentDialog()
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe(
                { response ->
                    listenText = response
                    setupListenText()
                },
                { error ->
                    showError(error)
                }
            )
    }

    override fun onDestroy() {
        audioPlayer.release()
        super.onDestroy()
    }

    /**
     * Pausing emits PAUSED, which switches the panel to its resume view.
     */
    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Tells the page about playback. ENDED is reported once, "playing" is sent once on the first
     * time update, and every time update is forwarded as a position.
     */
    fun bindPlaybackReporting(
        events: Observable<PlayerEvent>,
        timeUpdate: Observable<Double>
    ) {
        disposables2.add(
            events
                .filter(EndedEventPredicate)
                .take(1)
                .subscribe(
                    {
                        postPlayerMessage(mapOf("target" to "player", "event" to "ended"))
                    },
                    EndedErrorIgnorer
                )
        )
        disposables2.add(
            timeUpdate.take(1)
                .subscribe({
                    postPlayerMessage(mapOf("target" to "player", "event" to "playing"))
                })
        )
        disposables2.add(
            timeUpdate.subscribe({ d -> notifyTimeUpdate(d) })
        )
    }

    /**
     * Keeps the panel and playbackAction in step with the player. After PLAYING a tap pauses, and
     * after PAUSED a tap resumes. After ENDED or a stream error, the panel goes idle and a tap
     * runs completionAction.
     */
    fun bindPlaybackControls(
        events: Observable<PlayerEvent>,
        timeUpdate: Observable<Double>
    ) {
        disposables2.add(
            timeUpdate.subscribe(
                { time ->
                    audioPanel.updateProgress(time, audioPlayer.duration)
                },
                TimeUpdateErrorIgnorer
            )
        )
        disposables2.add(
            events
                .subscribe({ event ->
                    if (event == PlayerEvent.PLAYING) {
                        audioPanel.showPlayingView()
                        playbackAction = { audioPlayer.pause() }
                    } else if (event == PlayerEvent.PAUSED) {
                        audioPanel.showResumeView()
                        playbackAction = { audioPlayer.play() }
                    } else if (event == PlayerEvent.ENDED) {
                        audioPanel.showIdleState()
                        playbackAction = { completionAction() }
                    }
                }, {
                    audioPanel.showIdleState()
                    playbackAction = { completionAction() }
                })
        )
    }
}
