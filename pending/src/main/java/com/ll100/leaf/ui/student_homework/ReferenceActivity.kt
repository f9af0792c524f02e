/*
 * Displays a reference reading page for a homework entry and lets the student time and submit it.
 * initView prepares the views and posts the first refresh. loadContent waits for both the
 * page-ready signal and the reference content request, then stores the content in paper.
 * applyStatusView picks the submittable or completed layout, and initPage sends paper to the web
 * page and sets up the video or audio. paper is empty until a load succeeds, and every later step
 * unwraps it. The lifecycle overrides pause or release the web view, the audio player and the
 * video players, and finish stops the homework session.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.HomeworkSubmitRequest
import com.ll100.leaf.client.ReferencePaperRequest
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkTextableFooter
import com.ll100.leaf.utils.AudioPlayer

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

import kotterknife.bindView

@ContentLayout(R.layout.activity_homework_reference)
class ReferenceActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Stays null until loadContent's zip stores the response. setupSubmitButton, bindPaperViews,
     * initPage and playVideo all unwrap it with !!, so they must run only after a load has
     * succeeded.
     */
    private var paper: MediaContent4? = null
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_reference_audio)
    val webView: JsBridgeView by bindView(R.id.homework_reference_webview)
    val submitRelativeLayout: HomeworkTextableFooter by bindView(R.id.homework_reference_submit_layout)
    val webViewAudioFrameLayout: FrameLayout by bindView(R.id.webview_audio)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val videoView: CommonVideoView by bindView(R.id.reference_video_view)

    lateinit var audioPlayer: AudioPlayer
    var detailDialog: DetailDialog? = null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setPageTitle("阅读")
        setLoadingMessage("正在加载数据...")
        audioPlayer = AudioPlayer()

        webView.setup(this, webViewAudioFrameLayout)

        // Submission stays disabled until initPage re-enables it after the content has loaded.
        submitRelativeLayout.submitButton.isEnabled = false
        submitRelativeLayout.hideControls()
        headerView.bind(homework, homeworkEntry)
        headerView.startButton.visibility = View.GONE
        headerView.statusTextView.visibility = View.VISIBLE
        setupDetailButton()

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting delays the first load until the layout is attached, so the spinner can show.
        // onRefresh is called directly because setting isRefreshing from code does not notify the
        // refresh listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun setupSubmitButton() {
        submitRelativeLayout.submitButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setMessage("是否提交作业？")

            // Only the confirm button submits. The dialog is not cancelable, and the cancel button
            // does nothing.
            builder.setPositiveButton("确定") { _, _ ->
                tracker.track("学生开始作业练习", paper!!, homework, homeworkEntry)
                val request = HomeworkSubmitRequest()
                // spentTime comes from the footer timer that the start button begins. Both it and
                // homeworkPaper are unwrapped, so the timer must have produced a value.
                request.prepare().homeworkPaper(homeworkPaper!!).spentTime(submitRelativeLayout.spentTime!!.toInt())
                invokeRequestBackground(request)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe({
                            tracker.track("学生完成作业练习", paper!!, homework, homeworkEntry)
                            // The server's copy of homeworkPaper replaces the local one before the
                            // views are rebound, so the header shows the submitted result.
                            homeworkPaper = it.homeworkPaper

                            bindPaperViews()
                            homeworkSession.stop()

                            headerView.bindPaper(homeworkPaper)
                            headerView.statusTextView.text = "已完成"
                            HomeworkSubmitNotifier(this).notifySubmitted(homeworkEntry)
                        }, { handleError(it) })
            }
            builder.setNegativeButton("取消") { _, _ -> }
            showDialog(builder)
        }
    }

    /**
     * Completed layout: if the content has a media URL, the footer stays visible with its controls
     * but without the submit button. Otherwise the whole footer is hidden.
     */
    private fun bindPaperViews() {
        headerView.bindPaper(homeworkPaper!!)
        if (paper!!.mediaUrl != null) {
            submitRelativeLayout.visibility = View.VISIBLE
            submitRelativeLayout.showControls()
            submitRelativeLayout.submitButton.visibility = View.GONE
        } else {
            submitRelativeLayout.visibility = View.GONE
        }
    }

    private fun setupDetailButton() {
        headerView.detailShowTextView.setOnClickListener {
            // A new dialog is built on every tap from the current homework state and replaces the
            // field.
            detailDialog = DetailDialog(this, homework, homeworkEntry, homeworkPaper, null)
            detailDialog?.show()
        }
    }

    private fun loadContent() {
        // zip waits until pageReady() and requestPaper() have each emitted once. The combiner only
        // stores the content, and its "OK" is ignored. An error from either source goes to
        // handleError, and doFinally clears the spinner and loading message in both cases.
        Observable.zip(pageReady(), requestPaper(), BiFunction<Boolean, MediaContent4, String> { _, paper ->
            this.paper = paper
            "OK"
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false; hideLoading() }
                .subscribe({
                    headerView.bindPaper(homeworkPaper)
                    applyStatusView()
                }, { handleError(it) })
    }

    private fun applyStatusView() {
        // Submittable: the footer first shows only the start button. Pressing it reveals the
        // controls and starts the timer that later supplies spentTime. The submit listener is
        // attached here.
        if (homeworkSession.isSubmittable()) {
            submitRelativeLayout.visibility = View.VISIBLE
            submitRelativeLayout.hideControls()
            submitRelativeLayout.showStartButton()
            submitRelativeLayout.startButton.setOnClickListener {
                submitRelativeLayout.showControls()
                submitRelativeLayout.startTimer()
            }

            setupSubmitButton()
            headerView.statusTextView.text = "未完成"
            headerView.spentTimeTextView.text = "所用时间: 尚未完成"
        } else {
            bindPaperViews()
            headerView.statusTextView.text = "已完成"
        }

        // Runs on both branches, so the web page and media are set up whether or not the homework
        // can still be submitted.
        initPage()

        // The screen is kept awake only while the session is not finished.
        if (!homeworkSession.isFinished()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun requestPaper(): Observable<MediaContent4> {
        val request = ReferencePaperRequest()
        request.prepare().courseware(homeworkEntry.courseware)
        return invokeRequestBackground(request)
    }

    private fun initPage(): String {
        submitRelativeLayout.submitButton.isEnabled = true
        // The init call waits until the web view reports ready, then passes the loaded content
        // under the key "reference". The loading message is hidden on success.
        webView.ready().flatMap {
            webView.call("reference_page.init", hashMapOf<String, Any>("reference" to paper!!))
        }.subscribe({ hideLoading() }, { showError(it) })
        submitRelativeLayout.resetProgress()

        // The media type decides the player. Video shows the video view. Audio hands the URL,
        // audio player and web view to the footer. Any other type just hides the video view.
        when {
            paper!!.mediaType == MediaKind.video -> playVideo()
            paper!!.mediaType == MediaKind.audio -> {
                submitRelativeLayout.setupAudio(paper!!.mediaUrl, audioPlayer, webView)
                videoView.visibility = View.GONE
            }
            else -> videoView.visibility = View.GONE
        }

        return "OK"
    }

    override fun onRefresh() {
        loadContent()
    }

    private fun playVideo() {
        videoView.visibility = View.VISIBLE
        // Video content must carry a media URL, because it is unwrapped here.
        videoView.setVideoUrl(paper!!.mediaUrl!!)
    }

    override fun onDestroy() {
        webView.release()
        audioPlayer.release()
        cn.jzvd.Jzvd.releaseAllVideos()
        // The null URL argument is passed through to Jzvd when saved playback progress is cleared.
        cn.jzvd.Jzvd.clearSavedProgress(this, null)
        super.onDestroy()
    }

    override fun onPause() {
        // Tells the web page it is inactive and stops video and audio before the activity pauses.
        webView.emit("page.inactive", HashMap<String, Any>())
        cn.jzvd.Jzvd.releaseAllVideos()
        audioPlayer.pause()
        super.onPause()
    }

    override fun finish() {
        // Stops the session however the screen is left, before the activity closes.
        homeworkSession.stop()
        super.finish()
    }
}
