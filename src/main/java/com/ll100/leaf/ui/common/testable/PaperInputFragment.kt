package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.InlineElement
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.QuestionType
import kotterknife.bindView

class PaperInputFragment : PageFragment(), com.azimolabs.keyboardwatcher.KeyboardWatcher.OnKeyboardToggleListener {
  val inputLayout: LinearLayout by bindView(R.id.test_paper_input_layout)
  val flowLayout: LinearLayout by bindView(R.id.input_content_layout)
  val pageAudioView: PageAudioView by bindView(R.id.homework_answer_audio)

  lateinit var page : QuestionItem
  private var binder: com.azimolabs.keyboardwatcher.KeyboardWatcher? = null

  companion object {
    fun newInstance(position: Int, showAttachments: Boolean, reviewing: Boolean ): PaperInputFragment {
      val fragment = PaperInputFragment()
      val args = Bundle().apply {
        putInt("position", position)
      }
      fragment.arguments =  args
      fragment.showAttachments = showAttachments
      fragment.reviewing = reviewing
      return fragment
    }
  }

  override fun onKeyboardClosed() {
    inputLayout.removeAllViews()
  }

  override fun onInputChanged(current: QuestionInput2) {
    val next = findNextInput(current)
    if (next != null) {
      val nextQuestion = page.questionList.firstOrNull { it.id == next.questionId }!!
      if (nextQuestion.type == QuestionType.char || nextQuestion.type == QuestionType.input ) {
        dispatchEvent(QuestionInput(next))
      }
    } else {
      goNext()
    }
  }

  override fun onContentRendered() {
    (0 until contentLayout.childCount).forEach { index ->
      val child = contentLayout.getChildAt(index)
      if (child is ContentLayout) {
        child.finish()
      }
    }
  }

  override fun onAnswer(input: QuestionInput2, content: List<InlineElement>) {
    dispatchEvent(InputWrapper(input))
    val question = page.questionList.firstOrNull { it.id == input.questionId }!!
    val inputView = if (question.type == QuestionType.char) {
      DigitInputView(userBaseActivity)
    } else {
      BlankInputView(userBaseActivity)
    }
    inputLayout.removeAllViews()
    flowLayout.removeAllViews()

    inputView.onUserInput = {
      val answer = Answer(input).apply {
        answerText = it
      }
      paperPageData.recordUserInput(answer)
      dispatchEvent(InputEvent(input))
    }

    val inputs = mutableListOf<QuestionInput2>()
    page.questionList.forEach { q ->
      inputs.addAll(q.inputs)
    }
    val options = question.options
    val hasOptions = options.isNotEmpty()

    val next = findNextInput(input)
    val imeAction = if (next != null) 5 else 6

    inputView.onReturn = {
      inputLayout.removeAllViews()
      flowLayout.removeAllViews()
      onInputChanged(input)
    }

    inputView.showPage(input, content, imeAction, hasOptions, paperPageData)
    inputLayout.addView(inputView)
    if (hasOptions) {
      val optionSelectView = QuestionOptionSelectView(userBaseActivity)
      optionSelectView.setup(options)
      optionSelectView.onSelect = {
        inputView.inputText(it)
      }
      flowLayout.addView(optionSelectView)
    }
  }

  fun findNextInput(current: QuestionInput2): QuestionInput2? {
    val inputs = mutableListOf<QuestionInput2>()
    page.questionList.forEach { q ->
      inputs.addAll(q.inputs)
    }
    val index = inputs.indexOf(current)
    if (index == inputs.lastIndex) {
      return null
    }
    return inputs[index + 1]
  }

  override fun onDestroy() {
    binder!!.destroy()
    flowLayout.removeAllViews()
    super.onDestroy()
  }

  override fun onPause() {
    inputLayout.removeAllViews()
    flowLayout.removeAllViews()
    super.onPause()
  }

  override fun onShow() {
    triggerFirstInput()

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
    pageAudioView.onError = { userBaseActivity.showError(it) }
    pageAudioView.playlist = testPaperRef
    pageAudioView.paperPageData = paperPageData
    pageAudioView.initControls()
    pageAudioView.bindProgressUpdates()

    if (paperContext.paused) {
      if (presenter.mode === ViewMode.testing) {
        pageAudioView.playedCompleteCallback = {
          parentActivity.showMessage("考试中，听力仅可听一遍")
        }
      }
      if (presenter.mode === ViewMode.preview) {
        pageAudioView.disableControls()
      }
    }
  }

  override fun onHide() {
    super.onHide()
    inputLayout.removeAllViews()
  }

  override fun onLoadData() {
    super.onLoadData()
    page = presenter.pages[position] as QuestionItem

    binder = com.azimolabs.keyboardwatcher.KeyboardWatcher(activity)
    binder!!.setListener(this)
    if (page.testPaperRef != null) {
      pageAudioView.visibility = View.VISIBLE
    } else {
      pageAudioView.visibility = View.GONE
    }
  }

  override fun onKeyboardShown(i: Int) {
  }

}
