/*
 * Shows a study reference item for a student. It reads the courseware and schoolbook from the
 * intent and fills the header. Based on ownership, it locks the web view or unlocks it, and shows
 * the matching purchase notice. A refresh requests the courseware content, sends it to the JS
 * bridge page, and then sets up either the video view or header-driven audio playback. Audio uses
 * the lambda fields playAction and finishAction as a small state machine: the header button always
 * runs finishAction, and playback events swap its meaning. The activity is registered on the
 * default EventBus from onCreate to onDestroy so that posted Account events recompute the lock
 * state.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.View
import android.widget.FrameLayout
import cn.jzvd.Jzvd
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CoursewareRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.account.StudentMemberExpiredActivity
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import timber.log.Timber

@ContentLayout(R.layout.activity_study_reading)
class ReferenceActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var courseware: Courseware
    lateinit var schoolbook: Schoolbook
    lateinit var account: Account

    val vipWarningView by bindView<VipWarningView>(R.id.study_reference_vip_warning)
    val webView by bindView<JsBridgeView>(R.id.study_reference_webView)
    val headerView by bindView<StudyTextableHeader>(R.id.study_reference_header)
    val webViewAudioFrameLayout by bindView<FrameLayout>(R.id.webview_audio)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val videoView by bindView<CommonVideoView>(R.id.reference_video_view)

    /**
     * Holds the audio playback subscriptions. initPlayer clears it at the start of each playback,
     * so events from an earlier load stop updating the header.
     */
    val disposables = CompositeDisposable()

    /**
     * Starts playback from the beginning. It stays a no-op until prepareMedia sees audio content.
     */
    var playAction: () -> Unit = {}
    /**
     * Whatever the header control button should do next. Playing sets it to pause, paused sets it
     * to resume, and ended or failed sets it back to playAction.
     */
    var finishAction: () -> Unit = {}

    val player = AudioPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        webView.release()
        player.release()
        Jzvd.releaseAllVideos()
        Jzvd.clearSavedProgress(this, null)
        super.onDestroy()

        // Unregistration runs after super.onDestroy, so the subscriber stays registered until the
        // very end of teardown.
        EventBus.getDefault().unregister(this)
    }


    override fun onPause() {
        player.pause()
        Jzvd.releaseAllVideos()
        // Tells the web page it is inactive after the audio and video have been stopped.
        webView.sendEvent("page.inactive", hashMapOf())

        super.onPause()
    }

    override fun onHandleCreate(bundle: Bundle?) {
        super.onHandleCreate(bundle)

        showLoading("正在载入内容...")
        webView.setup(this, webViewAudioFrameLayout)

        // Both extras must be present and of these types, otherwise the casts throw before
        // anything is shown.
        courseware = intent.getSerializableExtra("courseware") as Courseware
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook

        // Fetched once here. updateVipState reads this field rather than any Account delivered
        // later.
        account = currentAccount()



        setToolbarTitle(courseware.name)
        bindHeader()
        Timber.d("Courseware: %s", courseware.id)

        updateVipState()

        vipWarningView.setOnClickListener {
            // Opens the membership page with the "intentInBottomOutBottom" extra set. The
            // slide-in-from-bottom animation is applied right after.
            val intent = intentFor<StudentMemberExpiredActivity>("intentInBottomOutBottom" to true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            // Unlike the homework screen, the spinner is not turned on for the first load. The
            // showLoading message covers it instead.
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }

    private fun fetchCourseware() {
        // Success hands the content to prepareMedia. doFinally clears the spinner and loading
        // message on success and on error.
        request(CoursewareRequest().apply {
            prepare().setCourseware(courseware)
        }).observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
            hideLoading()
        }.subscribe({
            prepareMedia(it)
        }, {
            handleError(it)
        })
    }

    private fun bindHeader() {
        headerView.schoolbookTextView.text = "所属分类: 经典阅读"
        headerView.titleTextView.text = courseware.title
        headerView.showSchoolbook(schoolbook)
    }

    override fun onRefresh() {
        fetchCourseware()
    }

    private fun updateVipState() {
        // Owned courseware unlocks the page. Otherwise the page is locked, and the
        // purchase-disabled notice appears only when the school explicitly reports false. A
        // missing class, school or flag shows the purchase-available notice. studentExtra must be
        // non-null in the locked case.
        if (account.isOwned(courseware)) {
            vipWarningView.visibility = View.GONE
            webView.unlock()
        } else {
            webView.lock()
            if (account.studentExtra!!.primaryClazz?.school?.allowPersonalPurchase == false) {
                vipWarningView.showPurchaseDisabled()
            } else {
                vipWarningView.showPurchaseAvailable()
            }
        }
    }

    /**
     * Any posted Account triggers a lock-state recompute. The posted value itself is not read.
     */
    @Subscribe
    fun onEventMainThread(account: Account) {
        updateVipState()
    }

    private fun prepareMedia(media: MediaContent4) {
        webView.ready().flatMap {
            webView.call("reference_page.init", hashMapOf(
                    "reference" to media
            ))
        }.subscribe({
            hideLoading()
        }, {
            handleError(it)
        })

        // Video content plays in the video view and hides the audio controls. Content that is
        // neither video nor audio hides both the video view and the audio controls.
        when (media.mediaType) {
            MediaKind.video -> {
                playVideo(media)
            }
            MediaKind.audio -> {
                // The button only ever calls finishAction. The value finishAction holds at tap
                // time decides the action.
                RxView.clicks(headerView.controlButton)
                        .subscribe {
                            finishAction()
                        }
                // The button is disabled until the player is prepared or fails. initPlayer's
                // doFinally enables it again.
                playAction = {
                    headerView.controlButton.isEnabled = false
                    initPlayer(media)
                }
                // Before any playback, a tap starts playback. This lambda calls playAction when
                // tapped, so it always uses playAction's current value.
                finishAction = { playAction() }
                videoView.visibility = View.GONE
            }
            else -> {
                videoView.visibility = View.GONE
                headerView.controlLayout.visibility = View.GONE
            }
        }
    }

    private fun playVideo(media: MediaContent4) {
        videoView.visibility = View.VISIBLE
        headerView.controlLayout.visibility = View.GONE

        videoView.setVideoUrl(media.mediaUrl!!)
    }

    /**
     * The state and progress streams are published, so the subscribers in bindPlaybackEvents
     * attach before any event can flow. They are connected only after the player reports PREPARED.
     */
    private fun initPlayer(media: MediaContent4) {
        disposables.clear()

        val events = AudioPlayerEvents.playingEvents(player, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED).publish()
        val timeUpdate = AudioPlayerEvents.progressEvents(player).publish()

        bindPlaybackEvents(events, timeUpdate)

        headerView.showPauseControl()

        // Playback events are only connected once the player reports it is prepared
        disposables.add(AudioPlayerEvents.playingEvents(player, PlayState.PREPARED)
                .take(1)
                .doFinally { headerView.controlButton.isEnabled = true }
                .subscribe({
                    disposables.add(events.connect())
                    disposables.add(timeUpdate.connect())

                    player.play()
                }, {
                    // A failed preparation puts the header back to its initial controls and shows
                    // the error.
                    headerView.resetControls()
                    showError(it)
                }))

        // load runs after the PREPARED subscription exists. A null media URL is passed on as a
        // null Uri.
        player.load(media.mediaUrl?.let { Uri.parse(it) })
    }

    private fun bindPlaybackEvents(playingEvents: Observable<PlayState>,
                                   progressEvents: Observable<Double>) {
        disposables.add(progressEvents
                .subscribe({
                    // Progress arrives as a percentage and is shown together with the player's
                    // total duration. Progress errors are ignored.
                    headerView.setProgressPercent(it, player.duration())
                }, {}))

        disposables.add(playingEvents
                .subscribe({
                    // Example: a tap while PLAYING pauses, so PAUSED is emitted and the next tap
                    // resumes. When ENDED arrives, the next tap runs playAction, which loads the
                    // media again.
                    when (it) {
                        PlayState.PLAYING -> {
                            headerView.showPauseControl()
                            finishAction = { player.pause() }
                        }
                        PlayState.PAUSED -> {
                            headerView.showResumeControl()
                            finishAction = { player.play() }
                        }
                        PlayState.ENDED -> {
                            headerView.resetControls()
                            finishAction = { playAction() }
                        }
                    }
                }, {
                    // A failed state stream is handled like ENDED: the controls reset, and the
                    // next tap restarts playback.
                    headerView.resetControls()
                    finishAction = { playAction() }
                }))
    }
}
