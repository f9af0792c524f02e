/*
 * Runs a listening-homework screen. On start it shows loading and triggers a refresh, which waits
 * for both the web page and the paper request before rendering. Rendering branches on homework
 * state: unfinished work gets a start button, and finished work gets seekable text. Submitting
 * sends the spent time and audio position, then switches the page to seek mode. All subscriptions
 * live in one CompositeDisposable, which is cleared in onDestroy along with releasing the shared
 * AudioPlayer.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.View
import android.view.WindowManager
import com.ll100.bang_math.R
import com.ll100.leaf.client.HomeworkSubmitRequest
import com.ll100.leaf.client.ListenTextPaperRequest
import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkTextableFooter
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_homework_listening)
class ListenTextActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_listen_text_header_view)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val textableFooterLayout: HomeworkTextableFooter by bindView(R.id.start_layout)


    /**
     * Every subscription made here is added to this set, so clearing it in onDestroy stops
     * callbacks from touching views after the activity is gone.
     */
    private val disposables = CompositeDisposable()
    lateinit var audioPlayer: AudioPlayer
    /**
     * Stays null until the zip in loadData succeeds. renderContent, the tracking calls and
     * initPlayerPage all dereference it with !!, so they must only run after that point.
     */
    private var paper: MediaContent? = null
    var dialog: HomeworkDetailDialog? = null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setTitleText("课本听力")
        showLoading("正在加载数据...")

        audioPlayer = AudioPlayer()

        headerView.startButton.visibility = View.GONE
        headerView.statusTextView.visibility = View.VISIBLE

        textableFooterLayout.stopTracking()

        swipeRefreshLayout.setOnRefreshListener(this)
        // post defers the work until the layout is attached, so the refresh spinner is visible
        // before onRefresh calls loadData.
        swipeRefreshLayout.post() {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun bindDetailButton() {
        headerView.detailShowTextView.setOnClickListener {
            dialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null)
            dialog?.show()
        }
    }

    private fun loadData() {
        // zip emits only after both pageReady and requestPaper have emitted, and an error from
        // either goes to handleError. The combined string is never read by the subscriber.
        disposables.add(Observable.zip(pageReady(), requestPaper(), BiFunction<Unit, MediaContent, String> { _: Unit, p: MediaContent ->
            paper = p
            "OK"
        }).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(Action {
            // doAfterTerminate runs after success or error alike, so the spinner and loading
            // overlay are cleared either way.
            swipeRefreshLayout.isRefreshing = false
            this.hideLoading()
        }).subscribe(Consumer<String> {
            headerView.bindFinishedTime(homeworkPaper)
            this.renderContent()
        }, Consumer<Throwable> { this.handleError(it) }))
    }

    private fun renderContent() {
        bindDetailButton()
        textableFooterLayout.visibility = View.VISIBLE
        // Submit stays disabled until the callback passed to setupPlayer enables it.
        textableFooterLayout.submitButton.isEnabled = false

        // Unfinished homework goes through the start flow with a non-seekable page, while finished
        // homework opens directly in seek mode.
        if (homeworkState.isUnfinished()) {
            headerView.bindWorkathon(workathon, homework)
            bindStartButton()
            headerView.statusTextView.text = "未完成"
        } else {
            headerView.bindWorkathon(workathon, homework)
            headerView.bindFinishedTime(homeworkPaper!!)
            enablePlayerSeek()
            headerView.statusTextView.text = "已完成"
        }

        // The callback both re-enables submit and attaches its click handler.
        textableFooterLayout.setupPlayer(paper!!.mediaUrl, audioPlayer, bridgeView, {
            textableFooterLayout.submitButton.isEnabled = true
            bindSubmitButton()
        })
    }

    private fun requestPaper(): Observable<MediaContent> {
        val req = ListenTextPaperRequest()
        // The paper is fetched for the homework's courseware.
        req.prepare().courseware(homework.courseware)
        return sendRequest(req)
    }

    private fun bindStartButton() {
        // Initializes the page with seeking off while the homework is unfinished.
        initPlayerPage(false)

        textableFooterLayout.showStartButton()
        audioPlayer.reset()
        headerView.spentTimeTextView.text = "所用时间: 尚未完成"

        textableFooterLayout.startButton.setOnClickListener { view ->
            disposables.add(confirmStart().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Boolean> {
                val uiHelper = tracker()
                uiHelper.track("学生开始作业练习", paper!!, workathon, homework)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                textableFooterLayout.showHomeworkLayout()
                textableFooterLayout.startTracking()
            }, Consumer<Throwable> { this.handleError(it) }))
        }
    }

    private fun enablePlayerSeek() {
        textableFooterLayout.showHomeworkLayout()
        // Completed homework only allows replay and seeking, so submit is hidden.
        textableFooterLayout.submitButton.visibility = View.GONE

        // The page reports the position the user picked in the text; move the player there
        bridgeView.registerHandler("unit_text.seek") { data: String ->
            val info = JsonUtils.fromJson(data, HashMap::class.java) as HashMap<*, *>
            // For example, a page message with time 12.5 moves the player to 12.5, and the same
            // value is posted back as a timeupdate so the page's display follows.
            val time = info.get("time") as Double
            audioPlayer.seekTo(time)
            this.sendTimeUpdate(time)
        }

        // Reinitializes the page with seeking on, after the seek handler has been registered.
        initPlayerPage(true)
    }

    override fun onRefresh() = loadData()

    private fun bindSubmitButton() {
        textableFooterLayout.submitButton.isEnabled = true
        textableFooterLayout.submitButton.setOnClickListener { view ->
            val request = HomeworkSubmitRequest()
            // The spent time comes from the footer's tracking and is truncated to Int. The audio
            // time is the player's current position.
            request.prepare().homeworkPaper(homeworkPaper!!)
                    .spentTime(textableFooterLayout.spentTime!!.toInt())
                    .finished(true)
                    .audioTime(this.audioPlayer.currentTime())
            disposables.add(sendRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<HomeworkPaperLink> {
                // The paper returned by the server replaces the local one, so bindFinishedTime
                // below shows the new finish time.
                homeworkPaper = it.homeworkPaper

                this.enablePlayerSeek()

                val uiHelper = tracker()
                uiHelper.track("学生完成作业练习", paper!!, workathon, homework)

                // Marking the state finished makes any later renderContent take the completed
                // branch.
                homeworkState.markFinished()

                headerView.bindFinishedTime(homeworkPaper!!)
                headerView.statusTextView.text = "已完成"

                HomeworkResultDialog(this).show(homework)
            }, Consumer<Throwable> {
                val msg = errorMessage(it)
                // Choosing an option in the dialog rebinds submit so the user can retry, while an
                // error from the dialog falls back to the start-button flow.
                this.showConfirmDialog("作业提交失败", "${msg}\n是否要重新提交?", "重新提交", "放弃").subscribe(Consumer<Int> {
                    this.bindSubmitButton()
                }, Consumer<Throwable> {
                    this.bindStartButton()
                })
            }))
        }
    }

    private fun initPlayerPage(seek: Boolean?) {
        // Waits for the bridge to be ready, then calls the page's init handler with the text and
        // seekable flag. Loading is hidden on reply, and failures are reported.
        disposables.add(bridgeView.ready().flatMap(Function<String, Observable<String>> { it: String ->
            val payload = mapOf("unit_text" to paper!!.unitText, "seekable" to seek!!)
            this.bridgeView.callHandler("unit_text_page.init", payload)
        }).subscribe(Consumer<String> {
            this.hideLoading()
        }, Consumer<Throwable> {
            this.reportError(it)
        }))
    }

    fun sendToPlayer(data: Map<String, Any>) {
        bridgeView.postMessage("unit_text_page.player", data)
    }

    fun sendTimeUpdate(time: Double?) {
        // The page expects messages shaped as target, event and data. Here the data is the time in
        // the units the player uses.
        sendToPlayer(mapOf("target" to "player", "event" to "timeupdate", "data" to time!!))
    }

    override fun onDestroy() {
        // Subscriptions are cleared before the player is released, so no pending callback can use
        // a released player.
        disposables.clear()
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing here stops playback while the activity is in the background.
        audioPlayer.pause()
        super.onPause()
    }
}
