/*
 * Share dialog for a web link with three targets: a WeChat chat, WeChat Moments, or the system
 * share chooser. Both WeChat targets go through sendToWeChat. It wraps the url in a webpage
 * message titled with the courseware name and described by class name and publish time, then sends
 * it through the activity's WeChat API. Every path dismisses the dialog after sending.
 */
package com.ll100.leaf.dialog

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import com.ll100.leaf.base.AuthenticatedActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.ll100.bang_math.R

class ShareDialog(
  val activity: AuthenticatedActivity,
  val url: String,
  val coursewareName: String,
  private val clazzName: String,
  private val publishedAt: String
) : androidx.appcompat.app.AlertDialog(activity) {

  val wechatSection get() =findViewById<RelativeLayout>(R.id.wechat_section)!!
  val timelineSection get() =findViewById<RelativeLayout>(R.id.moments_section)!!
  val moreSection get() =findViewById<RelativeLayout>(R.id.more_section)!!

  /**
   * Appends the current time in milliseconds to the prefix. For example, "webpage" at 12345 gives
   * "webpage12345", and a null prefix gives "12345".
   */
  private fun buildTransactionId(prefix: String?): String? {
    return if (prefix == null) System.currentTimeMillis().toString() else prefix + System.currentTimeMillis()
  }

  private fun sendToWeChat(scene: Int) {
    val webpage = WXWebpageObject()
    webpage.webpageUrl = url
    // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
    val msg = WXMediaMessage(webpage)
    msg.title = coursewareName
    // trimMargin drops the blank first and last lines and everything up to each "|". The result is
    // two lines: the class-share line and the publish-time line.
    msg.description = """
      |${clazzName}的作业分享
      |布置时间: $publishedAt
      """.trimMargin()

    // 构造一个Req
    val req: SendMessageToWX.Req = SendMessageToWX.Req()
    req.transaction = buildTransactionId("webpage")
    req.message = msg
    req.scene = scene

    // 调用api接口，发送数据到微信
    activity.components.wechatApi.sendReq(req)

    dismiss()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.dialog_share)
    setCancelable(true)

    wechatSection.setOnClickListener {
      sendToWeChat(SendMessageToWX.Req.WXSceneSession) // 分享到聊天界面
    }

    timelineSection.setOnClickListener {
      sendToWeChat(SendMessageToWX.Req.WXSceneTimeline) // 分享到朋友圈
    }

    moreSection.setOnClickListener {
      val sharingIntent = Intent(Intent.ACTION_SEND)
      sharingIntent.type = "text/plain"
      sharingIntent.putExtra(Intent.EXTRA_TEXT, url)
      // Only the url is shared, as plain text. The courseware name serves as the chooser's title.
      activity.startActivity(Intent.createChooser(sharingIntent, coursewareName))
      dismiss()
    }
  }
}
