package com.ll100.small_coin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.avos.avoscloud.AVException
import com.avos.avoscloud.AVInstallation
import com.avos.avoscloud.AVOSCloud
import com.avos.avoscloud.PushService
import com.avos.avoscloud.SaveCallback

/**
 * LeanCloud push, for devices without a vendor push service; its messages reach
 * NormalPushReceiver. The installation id is the token: once the installation is saved it is
 * broadcast like the vendor receivers broadcast theirs.
 */
class FallbackPusher(private val context: Context, private val appKey: String, private val appSecret: String) : TopicPusher {
    override val code: String = "leancloud"
    private var topics: List<String> = ArrayList()

    override fun connect() {
        AVOSCloud.initialize(context, appKey, appSecret)
        val installation = AVInstallation.getCurrentInstallation()
        installation.saveInBackground(object : SaveCallback() {
            override fun done(e: AVException?) {
                if (e == null) {
                    val intent = Intent()
                    intent.action = "com.ll100.small-corn.RECEIVE_TOKEN"
                    intent.`package` = context.packageName
                    intent.putExtra("token", installation.installationId)
                    intent.putExtra("pusher", code)
                    context.sendBroadcast(intent)
                }
            }
        })
    }

    override fun updateTopics(topics: List<String>) {
        for (topic in this.topics.minus(topics)) {
            PushService.unsubscribe(context, topic)
        }
        for (topic in topics.minus(this.topics)) {
            PushService.subscribe(context, topic, launchActivity())
        }
        this.topics = topics
        AVInstallation.getCurrentInstallation().saveInBackground()
    }

    override fun clearTopics() {
        for (topic in topics) {
            PushService.unsubscribe(context, topic)
        }
        topics = ArrayList()
        AVInstallation.getCurrentInstallation().saveInBackground()
    }

    // A tapped notification opens the app's launcher screen.
    private fun launchActivity(): Class<out Activity> {
        val name = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className
        return if (name != null) Class.forName(name).asSubclass(Activity::class.java) else Activity::class.java
    }
}
