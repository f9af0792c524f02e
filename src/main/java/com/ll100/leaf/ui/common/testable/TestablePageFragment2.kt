package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.ui.common.BaseLeafFragment
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.dip

@ContentLayout(R.layout.fragment_testpaper_page)
open class TestablePageFragment2 : BaseLeafFragment(), EnabledSource {
  val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content)
  val pageAudioView: PageAudioView by bindView(R.id.homework_answer_audio)
  open var position: Int = -1
  lateinit var paperPageData: TestableAnswerStore
  lateinit var paperContext: TestableSession
  lateinit var pagePresenter: TestPlan
  lateinit var page: SuiteItem

  companion object {
    fun newInstance(position: Int): TestablePageFragment2 {
      val fragment = TestablePageFragment2()
      val args = Bundle().apply {
        putInt("position", position)
      }
      fragment.arguments =  args
      return fragment
    }
  }

  fun addContent(
    formattedContent: List<PlainRecord>,
    props: TextStyle
  ) {
    val contentLayout = ContentLinearLayout(userBaseActivity)
    contentLayout.addContent(formattedContent, props)
    this.contentLayout.addView(contentLayout)
  }

  override fun onShow() {
    super.onShow()
    val queue = paperContext.queue
    pageAudioView.audioPlayer = queue

    val testPaperRef = page.testPaperRef
    if (testPaperRef == null) {
      queue.pause()
      return
    }

    if (queue.mediaId != testPaperRef.mediaId()) {
      queue.release()
      queue.reset()
    }
    pageAudioView.onError = { userBaseActivity.showError(it)  }
    pageAudioView.playlist = testPaperRef
    pageAudioView.paperPageData = paperPageData
    pageAudioView.initControls()
    pageAudioView.bindProgressUpdates()

    if (paperContext.paused) {
      if (pagePresenter.mode === ViewMode.testing) {
        pageAudioView.playedCompleteCallback = {
          (activity as TestablePaperActivity).showMessage("考试中，听力仅可听一遍")
        }
      }
      if (pagePresenter.mode === ViewMode.preview) {
        pageAudioView.disableControls()
      }
    }
  }

  fun addSuite(
    suite: ContentBlock,
    parentLevel: Int
  ) {
    val element = SuiteVideoView(userBaseActivity)
    element.showSuite(suite, parentLevel)
    contentLayout.addView(element)
  }

  override fun onInitialize() {
    val pageActivity = activity as TestablePaperActivity

    paperContext = pageActivity.paperContext
    pagePresenter = pageActivity.presenter
    paperPageData = pageActivity.paperPageData

    val args = arguments!!
    position = args.getInt("position", 0)
    page = pagePresenter.pages[position] as SuiteItem

    if (page.testPaperRef != null) {
      pageAudioView.visibility = View.VISIBLE
    } else {
      pageAudioView.visibility = View.GONE
    }
  }

  override fun onLoadData() {
    contentLayout.removeAllViews()
    contentLayout.post {
      for (paperItem in page.entries) {
        val props = TextStyle(17f, contentLayout.measuredWidth - userBaseActivity.dip(20), paperItem.id, ContextCompat.getColor(userBaseActivity, R.color.testable_text_color))
        if (paperItem.type == BlockType.suite) {
          val suite = paperContext.suiteRepo.index.findLast(paperItem.suiteId ?: -1L)!!
          addContent(suite.formattedContent, props)
          if (suite.mediaType == MediaKind.video) {
            addSuite(suite, props.width)
          }
        } else {
          addContent(paperItem.formattedContent, props)
        }
      }
    }
  }
}
