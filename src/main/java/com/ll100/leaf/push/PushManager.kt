/*
 * Sets up a device registry client and one push provider, then keeps the provider's topics and the
 * registry's record in step with the signed-in account. start must run first: it configures the
 * client from the app properties, picks and connects the pusher, and registers the device, and the
 * account callbacks rely on both lateinit fields being set. Each account load or switch rebuilds
 * the topic list from the account's channels plus device version tags and sends it to both the
 * registry and the pusher.
 */
package com.ll100.leaf.push

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import com.heytap.msp.push.HeytapPushManager
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.base.AppConfig
import com.ll100.leaf.model.User2
import com.ll100.leaf.utils.DeviceVersionTags
import com.ll100.small_coin.DeviceRegistry
import com.ll100.small_coin.FallbackPusher
import com.ll100.small_coin.HuaweiTopicPusher
import com.ll100.small_coin.OppoPusher
import com.ll100.small_coin.TopicPusher
import com.ll100.small_coin.VivoPusher
import com.ll100.small_coin.XiaomiPusher
import com.ll100.small_coin.api.PushApi
import com.ll100.small_coin.model.AppRelease
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import io.reactivex.Observable

class PushManager: AccountListener {

    lateinit var pusher: TopicPusher
    lateinit var client: DeviceRegistry

    /**
     * Holds the topic list last built for an account; HuaweiTopicPusher receives it when created,
     * so it is empty if start runs before any account loads.
     */
    private var channels: List<String> = arrayListOf()

    private fun initClient(settings: AppConfig, context: Context, info: PackageInfo, uid: String) {
        val properties = settings.config

        PushApi.defaultBaseUrl = properties.getProperty("SMALL_COIN_API_BASE_URL")
        client = DeviceRegistry(context)
        // Credentials and device info are set here, before start calls registerDevice.
        client.setCredentials(properties.getProperty("SMALL_COIN_CLIENT_ID"), properties.getProperty("SMALL_COIN_CLIENT_SECRET"))
        client.setDeviceInfo(info.versionName!!, PackageInfoCompat.getLongVersionCode(info).toString(), uid)
    }

    // Picks the first push provider the device supports, falling back to the default one
    private fun initPusher(context: Context, settings: AppConfig) {
        val vivoPushClient = PushClient.getInstance(context)
        HeytapPushManager.init(context, false)

        // The first matching branch wins, so a device that passes several checks gets the earliest
        // provider; OppoPusher takes the client, which is why initClient runs first.
        if (MiPushClient.shouldUseMIUIPush(context)) {
            pusher = XiaomiPusher(context, settings.xiaomiAppId, settings.xiaomiAppKey)
        } else if (HuaweiTopicPusher.isEmui()) {
            pusher = HuaweiTopicPusher(context, channels)
        } else if (vivoPushClient.isSupport) {
            pusher = VivoPusher(context, vivoPushClient)
        } else if (HeytapPushManager.isSupportPush()) {
            pusher = OppoPusher(context, settings.thirdPartyKey, settings.thirdPartySecret, client)
        } else {
            pusher = FallbackPusher()
        }

        pusher.connect()
    }

    override fun onAccountSwitched(newAccount: User2, oldAccount: User2?) {
        channels = newAccount.channels.plus(DeviceVersionTags.getVersionTags())
        // The sync result is not observed, and the pusher is updated as soon as the request starts
        // rather than after it completes.
        client.syncPushTopics(pusher.code, channels).subscribe()
        pusher.updateTopics(channels)
    }

    override fun onAccountLoaded(account: User2) {
        channels = account.channels.plus(DeviceVersionTags.getVersionTags())
        client.syncPushTopics(pusher.code, channels).subscribe()
        pusher.updateTopics(channels)
    }

    override fun onAccountCleared() {
        // channels still holds the previous account's list; only the registry and the pusher are
        // reset.
        client.syncPushTopics(pusher.code, listOf("")).subscribe()
        pusher.clearTopics()
    }

    fun start(settings: AppConfig, uid: String, packageInfo: PackageInfo, context: Context) {
        initClient(settings, context, packageInfo, uid)
        initPusher(context, settings)

        // Result and errors of the registration are ignored
        client.registerDevice().subscribe({ }, { })
    }

    fun getEvents(): Observable<AppRelease> {
        return client.fetchDeviceToken()
    }
}
