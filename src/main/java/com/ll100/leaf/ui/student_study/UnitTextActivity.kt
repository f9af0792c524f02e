/*
 * Shows a textbook listening chapter in a JS bridge web page and plays its audio from a header
 * control. On create it reads the chapter and schoolbook from the intent, then each refresh
 * reloads the schoolbook's unit texts, swaps in the matching fresh chapter and re-initialises the
 * page and the player. The header button only ever calls controlAction, which player events
 * reassign: replay when idle or ended, pause while playing, play while paused. Player state and
 * progress come as published streams held in disposables and are forwarded to the page, which can
 * seek back through a registered handler.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.View
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.StudentSchoolbookUnitTextsRequest
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.PlayerEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import timber.log.Timber

@ContentLayout(R.layout.activity_unit_text_listening)
class UnitTextActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

	lateinit var unitText: Chapter
	lateinit var schoolbook: Schoolbook
	lateinit var audioPlayer: AudioPlayer

	val headerView: StudyTextableHeader by bindView(R.id.homework_listen_text_header_view)

	val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)

	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

	private var replayAction: () -> Unit = {}
	private var controlAction: () -> Unit = {}


	override fun onSafeCreate(savedInstanceState: Bundle?) {
		super.onSafeCreate(savedInstanceState)
		val intent = intent

		unitText = intent.getSerializableExtra("unitText") as Chapter
		schoolbook = intent.extras.getSerializable("schoolbook") as Schoolbook
		setToolbarTitle("课本听力")
		showProgress("正在载入内容...")

		headerView.schoolbookTextView.text = "所属分类: 课本听力"

		// Without an audio URL the whole header, control button included, is hidden, so playback
		// cannot be started.
		if (unitText.audioUrl.isNullOrEmpty()) {
			headerView.visibility = View.GONE
		}

		this.audioPlayer = AudioPlayer()

		headerView.controlButton.setOnClickListener { controlAction() }
		headerView.setUnitTitle(unitText)
		headerView.showSchoolbook(schoolbook)
		swipeRefreshLayout.setOnRefreshListener(this)
		// post runs this after onSafeCreate returns, showing the spinner for the first load just
		// as a user pull would.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = true
			onRefresh()
		}
	}

	override fun onRefresh() {
		loadUnitTexts()
	}

	private fun loadUnitTexts() {
		request(StudentSchoolbookUnitTextsRequest()
				.also { it.setEndpoint(); it.putSchoolbook(schoolbook.id) })
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally {
					// Runs on success and on error, so both the loading dialog and the spinner
					// always close.
					dismissCurrentDialog()
					swipeRefreshLayout.isRefreshing = false
				}
				.subscribe({
					// If no returned chapter has the same id, the chapter from the intent is kept.
					it.firstOrNull { v -> v.id == unitText.id } ?.also { newUnitText -> unitText = newUnitText }
					setupBridge()
				}, {
					showError(it)
				})
	}

	private fun setupBridge() {
		// Resetting first means a refresh stops any current playback and restarts the controls
		// before the page is re-initialised.
		headerView.resetControls()
		audioPlayer.reset()
		bridgeView.registerHandler("unit_text.seek") {
			// The page sends JSON such as {"time": 12.5}; Gson reads bare numbers in a raw map as
			// Double, which the cast below relies on, so this seeks to 12.5 seconds and echoes
			// that time back.
			val data = GsonHelper.fromJson2<HashMap<*, *>>(it, HashMap::class.java ) as HashMap<*, *>
			val time = data["time"] as Double
			audioPlayer.seekToSeconds(time)
			headerView.setProgressPercent(time, audioPlayer.duration)
			sendTimeUpdate(time)
		}
		initPage(unitText)
		// The button stays disabled from here until the audio load finishes or fails (doFinally
		// below).
		replayAction = {
			mixpanel.trackEventWithProps("学生开始自学练习", schoolbook)
			headerView.controlButton.isEnabled = false
			playAudio(unitText)
		}
		controlAction = { replayAction() }
		Timber.d("UnitText: %s", unitText.id)
	}

	private fun playAudio(unitText: Chapter) {
		// Drops the previous play's subscriptions so old streams stop driving the header and the
		// page.
		disposables.clear()
		// publish lets every subscriber in the two bind methods attach before connect, so none
		// misses the first events.
		val playStateStream = PlayerEvents.filtered(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
		val playProgressStream = PlayerEvents.timeUpdate(audioPlayer).publish()

		bindPlayerEvents(playStateStream, playProgressStream)
		bindTimeEvents(playStateStream, playProgressStream)

		headerView.showPauseControl()
		disposables.add(
				audioPlayer.loadAudio(this, unitText.audioUrl?.let { Uri.parse(it) })
						.take(1)
						.doFinally { headerView.controlButton.isEnabled = true }
						.subscribe({
							// player streams start emitting only once the audio is prepared
							disposables.add(playStateStream.connect())
							disposables.add(playProgressStream.connect())
							audioPlayer.play()
						}, {
							// controlAction is left as replay, so the button retries the load.
							headerView.resetControls()
							showError(it)
						})
		)
	}

	private fun bindPlayerEvents(playStateStream: Observable<PlayerEvent>,
		playProgressStream: Observable<Double>) {
		disposables.add(
			playProgressStream.subscribe({ headerView.setProgressPercent(it, audioPlayer.duration) }, { })
		)
		disposables.add(
			playStateStream.subscribe({
				when (it) {
					PlayerEvent.PLAYING -> {
						headerView.showPauseControl()
						// Each state swaps what the next button press does.
						controlAction = { audioPlayer.pause() }
					}
					PlayerEvent.PAUSED -> {
						headerView.showResumeControl()
						controlAction = { audioPlayer.play() }
					}
					PlayerEvent.ENDED -> {
						headerView.resetControls()
						mixpanel.trackEventWithProps("学生完成自学练习", schoolbook)
						controlAction = { replayAction() }
					}
					else -> { }
				}
				}, {
					headerView.resetControls()
					controlAction = { replayAction() }
				}
			)
		)
	}

	private fun bindTimeEvents(
		playStateStream: Observable<PlayerEvent>,
		playProgressStream: Observable<Double>
	) {
		// Tells the page about the end once per play; later ENDED events on this stream are
		// ignored.
		disposables.add(
			playStateStream.filter { it === PlayerEvent.ENDED }
					.take(1)
					.subscribe(
						{
							sendToPlayer(mapOf(
								"target" to "player",
								"event" to "ended"
							))
						},
						{ }
					)
		)
		// The first progress tick doubles as the signal that playback has started.
		disposables.add(
			playProgressStream
					.take(1)
					.subscribe {
						sendToPlayer(mapOf(
							"target" to "player",
							"event" to "playing"
						))
					}
		)
		disposables.add(
			playProgressStream
					.subscribe { sendTimeUpdate(it) }
		)
	}

	fun sendToPlayer(data: Map<String, Any>) {
		bridgeView.sendEvent("unit_text_page.player", data)
	}

	fun sendTimeUpdate(time: Double?) {
		sendToPlayer(
			mapOf(
				"target" to "player",
				"event" to "timeupdate",
				"data" to time!!
			)
		)
	}

	private fun initPage(unitText: Chapter) {
		// The init call waits for the page to load (or time out); the chapter is passed with
		// seeking enabled, matching the seek handler above.
		bridgeView.loadWithTimeout()
				.flatMap { bridgeView.callJsFunction("unit_text_page.init",
						mapOf(
								"unit_text" to unitText,
								"seekable" to true
						)) }
				.subscribe({
					dismissCurrentDialog()
				}) {
					showError(it)
				}
	}

	override fun onDestroy() {
		audioPlayer.release()
		super.onDestroy()
	}

	override fun onPause() {
		// Leaving the screen pauses audio.
		audioPlayer.pause()
		super.onPause()
	}

}
