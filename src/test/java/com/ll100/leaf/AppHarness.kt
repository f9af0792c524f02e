package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.speakable.AbstractSpeakableActivity
import com.ll100.leaf.ui.common.speakable.EvaluatorPanel
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.stub.StubBackend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.junit.Assert.assertTrue
import java.io.File
import java.io.FileOutputStream

/** Runs the app under Robolectric against the stand-in backend, as the tests and the start program use it. */
object AppHarness {
    /** What the app subscribed to (its screens' timers and players, and their requests), with the app that did. */
    private val subscriptions = java.util.Collections.synchronizedList(ArrayList<Pair<Any?, io.reactivex.disposables.Disposable>>())

    /** A fresh stand-in backend on the port of the app's settings.properties; stop it after the test. */
    fun startBackend(): StubBackend {
        // Robolectric destroys no screen of an earlier test, and every test posts to the same main looper: what those
        // screens still run (1-second timers, players, answers that come late) ends here, so that none of it reaches
        // this test's looper and keeps settle() from seeing it quiet
        // (this test's app was created before this runs: what it subscribed to stays)
        val app = RuntimeEnvironment.application
        synchronized(subscriptions) { subscriptions.filter { it.first !== app }.also { subscriptions.removeIf { s -> s.first !== app } } }
            .forEach { it.second.dispose() }
        io.reactivex.plugins.RxJavaPlugins.setOnObservableSubscribe { _, observer ->
            observer.also { if (it is io.reactivex.disposables.Disposable) subscriptions += RuntimeEnvironment.application to it }
        }
        // the earlier tests' screens stay registered with the one EventBus: an event of this test (a mark saved, a
        // homework published) would make them load again, with their own app's client and token, from this test's backend
        // (no screen of this test exists yet)
        val bus = org.greenrobot.eventbus.EventBus.getDefault()
        (bus.javaClass.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>).keys
            .filter { it is Activity || it is androidx.fragment.app.Fragment }.forEach { bus.unregister(it) }
        // Glide and FileProvider keep static state (images already loaded, resolved roots) that outlives an earlier test
        com.bumptech.glide.Glide.tearDown()
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        return StubBackend().start(StubBackend.configuredPort())
    }

    /** Gives 七年级(1)班 a copy of its homework 1320 published on each of [days] of December 2026, with workathon id 3600 + day. */
    fun publishCopies(backend: StubBackend, vararg days: Int) = days.forEach { day ->
        val copy = backend.state.getAsJsonArray("workathons").map { it.asJsonObject }.single { it.get("id").asLong == 1320L }.deepCopy()
        copy.addProperty("id", 3600 + day)
        copy.addProperty("row_id", "${3600 + day}")
        copy.getAsJsonObject("workathon").addProperty("id", 3600 + day)
        copy.getAsJsonObject("workathon").addProperty("published_at", "2026-12-%02dT08:00:00+08:00".format(day))
        backend.state.getAsJsonArray("workathons").add(copy)
    }

    /** the views of the page of [paper] at [position], once rendered */
    fun showPage(paper: com.ll100.leaf.ui.common.testable.TestablePaperActivity, position: Int): View {
        paper.viewPager.currentItem = position
        settle()
        val adapter = paper.viewPager.adapter as androidx.fragment.app.FragmentStatePagerAdapter
        return (adapter.instantiateItem(paper.viewPager, position) as androidx.fragment.app.Fragment).view!!
    }

    /**
     * Idles the main looper until [done] holds or [timeoutMs] passes (background requests post their results there).
     * A stall of the whole JVM or host (a long GC pause, a busy machine), in which no background work goes on either,
     * doesn't count, up to another [timeoutMs].
     */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val start = System.currentTimeMillis()
        var last = start
        var deadline = start + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            val now = System.currentTimeMillis()
            if (now - last > 1_000) deadline = minOf(deadline + now - last, start + 2 * timeoutMs)
            last = now
            if (now > deadline) return false
            Thread.sleep(10)
        }
    }

    /** Idles until the main looper has had nothing to run for [quietMs]. */
    fun settle(quietMs: Long = 500, timeoutMs: Long = 10_000) {
        val looper = shadowOf(Looper.getMainLooper())
        var quietSince = System.currentTimeMillis()
        val deadline = quietSince + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!looper.isIdle) quietSince = System.currentTimeMillis()
            looper.idle()
            if (System.currentTimeMillis() - quietSince > quietMs) return
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The activity the app starts next from [from], or null. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity
        ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Starts the launcher as Android would and follows the activities it starts until one stays. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            activity = start<Activity>(intent).get()
            settle()
            intent = if (activity.isFinishing) nextStarted(activity) else null
        }
        return activity!!
    }

    /** Types the login and password into the sign-in screen of a fresh launch, taps the button and returns the screen and what it opens. */
    fun submitSignIn(login: String, password: String): Pair<SessionActivity, Intent?> {
        val launched = launch()
        assertTrue("a fresh install opens the sign-in screen, not ${launched.javaClass.name}", launched is SessionActivity)
        val session = launched as SessionActivity
        session.findViewById<EditText>(R.id.session_edittext_username).setText(login)
        session.findViewById<EditText>(R.id.session_edittext_password).setText(password)
        session.findViewById<Button>(R.id.session_button_login).performClick()
        var next: Intent? = null
        idleUntil {
            next = nextStarted(session)
            // only an alert of this sign-in screen counts (a late answer of an earlier test's screen may show one too)
            next != null || ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is android.app.ProgressDialog &&
                generateSequence(it.context) { c -> (c as? android.content.ContextWrapper)?.baseContext }.any { c -> c === session } }
        }
        return session to next
    }

    /** Signs in as a user would from a fresh launch and returns the main screen the app opens, settled. */
    fun signIn(login: String, password: String): Activity {
        val next = submitSignIn(login, password).second ?: throw AssertionError("signing in as $login opened nothing; it said: " +
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message })
        return start<Activity>(next).get().also { settle() }
    }

    /**
     * A second passes on the main looper's clock, as it does before a user signs out: the main screens' delayed
     * phone-bind check runs while the account is still there (else it would run whenever the machine's speed lets the
     * clock get there, after the sign-out too, and throw)
     */
    fun aSecondLater() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    /** Signs out on [settings] as a user does, a second after the main screens opened, and returns what the app opens then. */
    fun signOut(settings: Activity): Intent {
        aSecondLater()
        settings.findViewById<View>(R.id.student_item_exit).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        var out: Intent? = null
        assertTrue(idleUntil { out = nextStarted(settings); out != null })
        return out!!
    }

    fun capture(activity: Activity): Bitmap {
        val root = activity.window.decorView
        val dm = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap
    }

    fun savePng(bitmap: Bitmap, name: String): File {
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots")
        dir.mkdirs()
        val file = File(dir, name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Texts of the TextViews (buttons, tabs, ...) that are shown, in view-tree order. */
    fun visibleTexts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val text = v.text?.toString().orEmpty().ifEmpty { v.hint?.toString().orEmpty() }
                if (text.isNotEmpty()) out += text
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The shown TextView whose text is [text]. */
    fun textView(root: View, text: String): TextView {
        fun find(v: View): TextView? {
            if (!v.isShown) return null
            if (v is TextView && v.text?.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return find(root) ?: throw AssertionError("no view shows \"$text\" among ${visibleTexts(root)}")
    }

    /** Taps the row or clickable view that shows [text] (the nearest clickable ancestor of the TextView showing it). */
    fun clickText(root: View, text: String) {
        var v: View = textView(root, text)
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
    }

    /** The list row (a RecyclerView's child) that shows [text]. */
    fun visibleRow(root: View, text: String): View {
        var v: View = textView(root, text)
        while (v.parent !is androidx.recyclerview.widget.RecyclerView) v = v.parent as View
        return v
    }
    /** Taps the item titled [title] of the popup menu that is showing (a PopupMenu's list, in its own window). */
    fun clickPopupItem(title: String) {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val windows = (field.get(global) as List<View>).toList().reversed()
        fun lists(v: View): List<android.widget.ListView> = when (v) {
            is android.widget.ListView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        for (list in windows.flatMap { lists(it) }) {
            val adapter = list.adapter ?: continue
            val position = (0 until adapter.count).firstOrNull { adapter.getItem(it)?.toString() == title } ?: continue
            list.performItemClick(null, position, adapter.getItemId(position))
            return
        }
        throw AssertionError("no popup menu shows \"$title\"")
    }

    /** Hands what [finished] set with setResult back to [caller], which started it with [request], as Android does. */
    fun returnResult(caller: Activity, request: Intent, finished: Activity) {
        assertTrue("${finished.javaClass.simpleName} has finished", finished.isFinishing)
        shadowOf(caller).receiveResult(request, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
        settle()
    }

    /** The names of the events that Mixpanel's library has queued in its own database (nothing is sent from here). */
    fun trackedEvents(): List<String> {
        val path = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel")
        if (!path.exists()) return emptyList()
        val db = android.database.sqlite.SQLiteDatabase.openDatabase(path.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
        try {
            db.rawQuery("SELECT data FROM events", null).use { rows ->
                return generateSequence { if (rows.moveToNext()) org.json.JSONObject(rows.getString(0)).getString("event") else null }.toList()
            }
        } finally {
            db.close()
        }
    }

    /** The bridge page of [root]'s web view finishes loading, as a WebView with a renderer would report it. */
    fun pageLoaded(root: View) {
        val view = root.findViewById<android.webkit.WebView>(R.id.js_bridge_view_webview)
        val web = shadowOf(view)
        assertTrue(idleUntil { web.lastLoadedUrl != null })
        web.webViewClient.onPageStarted(view, web.lastLoadedUrl, null)
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        settle()
    }

    /**
     * Stands in for the bridge page's script, which Robolectric can't run (the web renderer is a host part): takes the
     * message the app last sent to the page in [root], which must call [handler], answers it with [answer] through the
     * JavaScript interface the app's bridge registered on its web view, as the page's script does, and returns the data
     * the app sent, decoded.
     */
    fun pageAnswers(root: View, handler: String, answer: String = "{}"): org.json.JSONObject {
        val web = root.findViewById<android.webkit.WebView>(R.id.js_bridge_view_webview)
        val script = { shadowOf(web).lastEvaluatedJavascript.orEmpty() }
        val sent = idleUntil { script().contains("_handleMessageFromNative(") && script().contains(handler) }
        assertTrue("${shadowOf(web).lastLoadedUrl} ${script()}", sent)
        val literal = script().substringAfter("_handleMessageFromNative(").substringBeforeLast(");")
        val message = org.json.JSONObject(org.json.JSONTokener(literal).nextValue() as String)
        org.junit.Assert.assertEquals(handler, message.getString("handlerName"))
        if (message.has("callbackId")) {
            val native = shadowOf(web).getJavascriptInterface("__lzyzsdJsBridgeNative")
            native.javaClass.getMethod("send", String::class.java).apply { isAccessible = true }
                .invoke(native, org.json.JSONObject().put("responseId", message.getString("callbackId")).put("responseData", answer).toString())
        }
        settle()
        return org.json.JSONObject(String(android.util.Base64.decode(message.getString("data"), android.util.Base64.DEFAULT), Charsets.UTF_8))
    }

    /** the microphone hears a 440 Hz tone of [amplitude] (0 is silence), delivered as fast as a real one records */
    private fun microphone(amplitude: Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort()
            Thread.sleep(sizeInShorts * 1000L / 16000)
            return sizeInShorts
        }
    })

    /**
     * The device's parts a speaking screen uses: the text's recording plays 3 seconds on the media player, the AAC
     * encoder passes the samples through, and the user allows the microphone.
     */
    fun speakingDevice() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE)
    }

    /** the panel under the text of a speaking screen */
    fun panel(activity: AbstractSpeakableActivity) = activity.layout.getChildAt(0) as EvaluatorPanel

    /** [start] begins recording the current sentence, which is read for a while into the microphone at [amplitude], ended and scored */
    fun record(activity: AbstractSpeakableActivity, amplitude: Int, start: View, scored: (EvaluatorPanel) -> Boolean) {
        microphone(amplitude)
        start.performClick()
        assertTrue(idleUntil { panel(activity) is RecordingSpeakableView })
        val until = System.currentTimeMillis() + 800
        idleUntil { System.currentTimeMillis() > until }
        panel(activity).evaluatorRightButton.performClick()
        assertTrue(idleUntil(15_000) { scored(panel(activity)) })
    }
}
