/*
 * Hosts a video player whose playVideo sizes it to 16:9 of the screen width minus 20dp of padding
 * and gives it the media URL.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import cn.jzvd.JzvdStd
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import com.ll100.bang_math.R
import com.ll100.leaf.utils.ScreenUtils
import org.jetbrains.anko.dip
import kotterknife.bindView

class CommonVideoView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  val videoView: JzvdStd by bindView(R.id.video_view)

  init {
    LayoutInflater.from(context).inflate(R.layout.common_video_view, this)
  }

  fun playVideo(mediaUrl: String) {
    // A static setting, so it applies to every Jzvd instance and not just this one.
    Jzvd.VIDEO_IMAGE_DISPLAY_TYPE = 0
    val screenWidth = ScreenUtils.getScreenWidth(context)
    val paddingLeftAndPaddingRight = dip(20)

    // Example: a screen 1080px wide at density 3 loses 60px, giving width 1020 and height 1020 * 9
    // / 16 = 573.
    val width = screenWidth - paddingLeftAndPaddingRight

    val layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        width * 9 / 16
    )
    videoView.layoutParams = layoutParams

    // Only the URL is handed over here; nothing in this method calls play.
    videoView.setUp(JZDataSource(mediaUrl), 0)
  }

}
