/*
 * Vertical container with 10dp side margins that, once given a content block, adds a video player
 * for the block's media URL.
 */
package com.ll100.leaf.ui.common.testable

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.ll100.leaf.model.ContentBlock
import org.jetbrains.anko.dip

@SuppressLint("ViewConstructor")
class SuiteVideoView(context: Context) : LinearLayout(context) {
    lateinit var jzVideoPlayerStandard: JzvdStd

    init {
        orientation = LinearLayout.VERTICAL
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val margin = dip(10)
        layoutParams.setMargins(margin, 0, dip(10), 0)
        this.layoutParams = layoutParams
    }

    /**
     * Each call creates and adds a new player, so a second call stacks two players, and
     * jzVideoPlayerStandard then refers to the newest one.
     */
    fun showSuite(suite: ContentBlock, parentWidth: Int) {
        jzVideoPlayerStandard = JzvdStd(context)
        Jzvd.VIDEO_IMAGE_DISPLAY_TYPE = 0
        // 16:9 height taken from the parent width with integer division, e.g. 1080 px wide gives
        // 9720 / 16 = 607 px tall.
        val videoParams = LayoutParams(LayoutParams.MATCH_PARENT, 9 * parentWidth / 16)
        jzVideoPlayerStandard.layoutParams = videoParams

        jzVideoPlayerStandard.setUp(JZDataSource(suite.mediaUrl), 0)
        addView(jzVideoPlayerStandard)
    }

}
