package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.View
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.UnitTextListRequest
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.UnitText
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.JsonUtils
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import timber.log.Timber

@ContentLayout(R.layout.activity_study_listening)
class UnitTextActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

	lateinit var unitText: UnitText
	lateinit var schoolbook: Schoolbook
	lateinit var audioPlayer: AudioPlayer

	val headerView: StudyTextableHeader by bindView(R.id.homework_listen_text_header_view)

	val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)

	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

	private val disposables = CompositeDisposable()
	private var replayAction: () -> Unit = {}
	private var controlAction: () -> Unit = {}


	override fun onSetup(savedInstanceState: Bundle?) {
		super.onSetup(savedInstanceState)
		val intent = intent

		unitText = intent.getSerializableExtra("unitText") as UnitText
		schoolbook = intent.extras.getSerializable("schoolbook") as Schoolbook
		showTitle("课本听力")
		showLoading("正在载入内容...")

		headerView.schoolbookTextView.text = "所属分类: 课本听力"

		if (unitText.audioUrl.isNullOrEmpty()) {
			headerView.visibility = View.GONE
		}

		this.audioPlayer = AudioPlayer()

		headerView.controlButton.setOnClickListener { controlAction() }
		headerView.setUnitTitle(unitText)
		headerView.showSchoolbook(schoolbook)
		swipeRefreshLayout.setOnRefreshListener(this)
		// Posting defers the first load until the layout is attached, so the refresh spinner can
		// be shown.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = true
			onRefresh()
		}
	}

	override fun onRefresh() {
		loadUnitTexts()
	}

	private fun loadUnitTexts() {
		send(UnitTextListRequest()
				.also { it.prepare().withSchoolbook(schoolbook) })
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally {
					hideLoading()
					swipeRefreshLayout.isRefreshing = false
				}
				.subscribe({
					// If the reloaded list no longer holds this unit text, the copy taken from the
					// intent stays in use.
					it.firstOrNull { v -> v.id == unitText.id } ?.also { newUnitText -> unitText = newUnitText }
					setupBridge()
				}, {
					showError(it)
				})
	}

	private fun setupBridge() {
		headerView.resetControls()
		audioPlayer.reset()
		// A seek from the page moves the player, redraws the header progress and echoes the new
		// time back to the page.
		bridgeView.on("unit_text.seek") {
			val data = JsonUtils.fromJson(it, HashMap::class.java ) as HashMap<*, *>
			// The cast fails unless the page sends "time" as a JSON number that parses to Double.
			val time = data["time"] as Double
			audioPlayer.seekTo(time)
			headerView.setProgressPercent(time, audioPlayer.duration())
			sendTimeUpdate(time)
		}
		initPage(unitText)
		replayAction = {
			studyTracker().track("学生开始自学练习", schoolbook, unitText)
			headerView.controlButton.isEnabled = false
			playAudio(unitText)
		}
		// Before any playback the control button starts a replay; bindPlayerEvents later swaps
		// this for pause or resume.
		controlAction = { replayAction() }
		Timber.d("UnitText: %s", unitText.id)
	}

	private fun playAudio(unitText: UnitText) {
		// Clearing drops the previous run's subscriptions, so a replay does not stack handlers
		// that would update the header or the page twice.
		disposables.clear()
		// Both streams are published but not connected here, so every subscriber in
		// bindPlayerEvents and bindTimeEvents attaches before any event flows and none misses the
		// first PLAYING or progress value.
		val playStateStream = AudioPlayerEvents.events(audioPlayer, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED).publish()
		val playProgressStream = AudioPlayerEvents.timeUpdates(audioPlayer).publish()

		bindPlayerEvents(playStateStream, playProgressStream)
		bindTimeEvents(playStateStream, playProgressStream)

		headerView.showPauseControl()
		// Only the first PREPARED starts playback, and the control button is re-enabled whether
		// that succeeds or fails.
		disposables.add(
				AudioPlayerEvents.events(audioPlayer, PlayState.PREPARED)
						.take(1)
						.doFinally { headerView.controlButton.isEnabled = true }
						.subscribe({
							// player streams start emitting only once the audio is prepared
							disposables.add(playStateStream.connect())
							disposables.add(playProgressStream.connect())
							audioPlayer.play()
						}, {
							headerView.resetControls()
							showError(it)
						})
		)
		// Loading comes after the PREPARED subscription, so a prepare event fired during load
		// cannot be missed; a null audioUrl passes a null Uri.
		audioPlayer.load(unitText.audioUrl?.let { Uri.parse(it) })
	}

	private fun bindPlayerEvents(playStateStream: Observable<PlayState>,
		playProgressStream: Observable<Double>) {
		disposables.add(
			playProgressStream.subscribe({ headerView.setProgressPercent(it, audioPlayer.duration()) }, { })
		)
		disposables.add(
			playStateStream.subscribe({
				when (it) {
					PlayState.PLAYING -> {
						headerView.showPauseControl()
						controlAction = { audioPlayer.pause() }
					}
					PlayState.PAUSED -> {
						headerView.showResumeControl()
						controlAction = { audioPlayer.play() }
					}
					PlayState.ENDED -> {
						headerView.resetControls()
						studyTracker().track("学生完成自学练习", schoolbook, unitText)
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
		playStateStream: Observable<PlayState>,
		playProgressStream: Observable<Double>
	) {
		// The page is told "ended" once per playback run, because the subscription is rebuilt on
		// every replay.
		disposables.add(
			playStateStream.filter { it === PlayState.ENDED }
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
		// The first progress value after connecting tells the page playback has begun; later
		// values only go out as time updates.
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
		bridgeView.publish("unit_text_page.player", data)
	}

	/**
	 * The time must not be null; the !! throws otherwise.
	 */
	fun sendTimeUpdate(time: Double?) {
		sendToPlayer(
			mapOf(
				"target" to "player",
				"event" to "timeupdate",
				"data" to time!!
			)
		)
	}

	private fun initPage(unitText: UnitText) {
		bridgeView.link()
				.flatMap { bridgeView.publishThenReceive("unit_text_page.init",
						mapOf(
								"unit_text" to unitText,
								"seekable" to true
						)) }
				.subscribe({
					hideLoading()
				}) {
					reportError(it)
				}
	}

	override fun onDestroy() {
		audioPlayer.release()
		super.onDestroy()
	}

	/**
	 * Playback pauses whenever the activity leaves the foreground.
	 */
	override fun onPause() {
		audioPlayer.pause()
		super.onPause()
	}

}
