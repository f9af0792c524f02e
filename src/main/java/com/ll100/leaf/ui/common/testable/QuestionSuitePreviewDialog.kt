/*
 * Previews a suite's paper entries as formatted text, showing the suite block's own content and,
 * for video suites, an inline player. onSafeCreate reads the suite id, entries and suite block
 * from intent extras and calls renderEntries, which builds the views once the container has been
 * measured. The suiteId field makes a repeat call with the same key do nothing. The close button
 * returns the suite-finished result code, and onDestroy releases every player the video library
 * holds.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import lib.common.layout.ContentLayout
import kotterknife.bindView
import org.jetbrains.anko.dip

@ContentLayout(R.layout.dialog_preview_view)
class QuestionSuitePreviewDialog : BaseActivity() {
    val contentLayout by bindView<LinearLayout>(R.id.content_layout)
    val closeButton by bindView<FloatingDraggableActionButton>(R.id.close_button)

    private var suiteId: Long? = null

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        val options = intent.extras
        // A missing suiteId becomes 0; the bundle must exist or the !! throws, and a missing
        // entries or suite extra makes its unchecked cast throw.
        val suiteId = options!!.getLong("suiteId", 0)
        val paperItems = options.getSerializable("entries") as List<PaperItem>
        val suite = options.getSerializable("suite") as ContentBlock

        renderEntries(suiteId, paperItems, suite)

        closeButton.setOnClickListener {
            setResult(TestablePaperActivity.TestablePaperActivityLauncher.returnFinishSuite)
            finish()
        }
    }

    fun addFormattedContent(formattedContent: List<PlainRecord>, props: TextStyle) {
        val contentLinearLayout = ContentLinearLayout(this)
        contentLinearLayout.addContent(formattedContent, props)
        contentLayout.addView(contentLinearLayout)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases every Jzvd player so video from the suite view does not keep playing after the
        // activity is gone.
        cn.jzvd.Jzvd.releaseAllVideos()
    }

    fun addSuiteView(
        suite: ContentBlock,
        parentWidth: Int
    ) {
        val suiteVideoView = SuiteVideoView(this)

        suiteVideoView.showSuite(suite, parentWidth)

        // Hiding the fullscreen button keeps playback inside the dialog.
        val fullscreenButton = suiteVideoView.jzVideoPlayerStandard.fullscreenButton
        fullscreenButton.visibility = android.view.View.INVISIBLE

        contentLayout.addView(suiteVideoView)
    }


    fun renderEntries(
        key: Long?,
        entries: List<PaperItem>,
        suite: ContentBlock
    ) {
        // A key equal to the last rendered one leaves the current views in place.
        if (suiteId == key) {
            return
        }

        suiteId = key

        contentLayout.removeAllViews()

        // Layout waits for the container to be measured so widths are known
        contentLayout.post {
            val textStyle = TextStyle(
                17f,
                contentLayout.measuredWidth - dip(20),
                -1L,
                ContextCompat.getColor(this, R.color.testable_text_color)
            )

            entries.forEach { block ->
                if (block.type == BlockType.suite) {
                    addFormattedContent(suite.formattedContent, textStyle)
                    if (suite.mediaType == MediaKind.video) {
                        addSuiteView(suite, textStyle.width)
                    }

                } else {
                    // Every other entry type is drawn as formatted text only.
                    addFormattedContent(block.formattedContent, textStyle)
                }
            }
        }
    }
}
