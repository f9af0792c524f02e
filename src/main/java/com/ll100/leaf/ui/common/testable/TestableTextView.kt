/*
 * Shows a question's text in a HighlightTextView and overlays an InputGroupLayout on each blank,
 * positioned from the text's Layout. setContent must run first: it stores inputGroupMapping, whose
 * keys index props.question.inputs, and it adds the text view. layoutInputs or
 * layoutInputsWithAnswers then build one group per mapping entry and store it in inputGroupViews
 * under the same key. dispatchEvent routes events by type to handlers that look up groups through
 * those keys, so the handlers rely on the layout pass having run.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.Layout
import android.text.SpannableStringBuilder
import android.widget.RelativeLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInput2

class TestableTextView(
  val env: Context,
  val props: QuestionProps,
  val pageContext: Dimensions,
  val bridge: AnswerListener?
): RelativeLayout(env) {

  val textView = HighlightTextView(env, props)
  val inputGroupViews: MutableMap<Int, InputGroupLayout> = HashMap()
  /**
   * Replaced as a whole by setContent; the values give each blank's start offset (index) and end
   * offset (position) in the text.
   */
  var inputGroupMapping: Map<Int, InputGroupState> = HashMap()

  init {
    val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    // Every instance gets a 20px bottom margin below the text.
    params.setMargins(0, 0, 0, 20)
    layoutParams = params
  }

  /**
   * Tracks whether the text currently has the warning color, so onHighlightEvent recolors only
   * when the state changes.
   */
  var highlight: Boolean = false

  private fun onStatusEvent(event: FlagInput) {
    val q = props.question
    val showStatus = event.value

    // No groups exist before the posted layout pass, so a status event arriving earlier does
    // nothing.
    if (!inputGroupViews.isEmpty()) {
      for ((k, v) in inputGroupMapping) {
        val input = q.inputs[k]
        val inputGroup = inputGroupViews[k]!!
        val userAnswer = props.inputLocator?.findInput(input.id)
        applyInputStatus(showStatus, inputGroup, q, userAnswer)
        // Hiding status also clears the characters shown in every group.
        if (!showStatus) {
          inputGroup.fillAnswer(charArrayOf(), q)
        } 
      }
    }

  }

  /**
   * true lets the group show the answer against the question. false resets the group's colors and
   * restores the default color of the whole text, which also clears any highlight color.
   */
  private fun applyInputStatus(showStatus: Boolean, inputGroupView: InputGroupLayout, question: Question, answerInput: Answer?) {
    if (showStatus) {
      inputGroupView.showAnswer(question, answerInput)
    } else {
      inputGroupView.resetColors()
      textView.setTextColor(androidx.core.content.ContextCompat.getColor(env, R.color.testable_text_color))
      textView.invalidate()
    }
  }

  fun onAnswerFilled(event: InputEvent) {
    val q = props.question
    for ((k, v) in inputGroupMapping) {
      val inputGroup = inputGroupViews[k]!!
      val input = q.inputs[k]

      if (event.input.id == input.id) {
        // Unlike the other lookups, this casts inputLocator to TestableAnswerStore. A missing
        // answer or answer text fills the group with no characters.
        val userAnswer = (props.inputLocator as TestableAnswerStore).findInput(input.id)
        inputGroup.fillAnswer(userAnswer?.answerText?.toCharArray() ?: charArrayOf(), q)
      }
    }
  }

  fun onInputEvent(event: QuestionInput) {
    inputGroupMapping.forEach { (key, _) ->
      val inputGroupView = inputGroupViews[key]!!

      // The matching group's click is run 500ms later through a Handler bound to the calling
      // thread's looper.
      if (event.input == inputGroupView.input) {
        Handler().postDelayed(DelayedAction(inputGroupView), 500)
      }
    }


  }

  fun onHighlightEvent(event: InputIdEvent) {

    // Example: an id equal to highlightId turns the text to the warning color once; any other id
    // restores the default color only if the text was highlighted.
    if (event.inputId == props.highlightId) {
      if (!highlight) {
        highlight = true
        textView.setTextColor(androidx.core.content.ContextCompat.getColor(env, R.color.color_warning))
        textView.invalidate()
      }
    } else {
      if (highlight) {
        highlight = false
        textView.setTextColor(androidx.core.content.ContextCompat.getColor(env, R.color.testable_text_color))
        textView.invalidate()
      }
    }
  }

  fun dispatchEvent(event: AttachmentEvent) {
    // The checks are separate ifs, so an event matching several types reaches each matching
    // handler in this order.
    if (event is InputEvent) {
      onAnswerFilled(event)
    }

    if (event is InputWrapper) {
      onSelectEvent(event)
    }

    if (event is QuestionInput) {
      onInputEvent(event)
    }

    if (event is InputIdEvent) {
      onHighlightEvent(event)
    }

    if (event is FlagInput) {
      onStatusEvent(event)
    }

  }

  fun onSelectEvent(event: InputWrapper) {
    for ((k, v) in inputGroupMapping) {
      val input = props.question.inputs[k]
      val inputGroupView = inputGroupViews[k]

      // Only the selected input's group shows its default look; all others have their colors
      // reset.
      if (event.input.id == input.id) {
        inputGroupView!!.showDefault()
      } else {
        inputGroupView!!.resetColors()
      }
    }
  }

  fun setContent(builder: SpannableStringBuilder, inputGroupMapping: Map<Int, InputGroupState>) {
    this.inputGroupMapping = inputGroupMapping

    textView.text = builder
    textView.setTextColor(props.textColor)

    // The text view is added on every call, so setContent is meant to run once per instance.
    addView(textView)
  }

  // 根据指定inputId 生成相应的InputGroupView
  fun layoutInputs() {
    val inputs = props.question.inputs

    // Posting waits until the text view has been laid out, because before that its Layout, which
    // gives the offsets, is not available.
    textView.post(Runnable {
      val layout = textView.layout

      for ((k, v) in inputGroupMapping) {
        val params = computeParams(layout, v.index, v.position)
        val input = inputs[k] as QuestionInput2
        val inputGroup = InputGroupLayout(env, v, input, bridge, props)

        inputGroup.bindLayout(layout, params.leftMargin)
        inputGroupViews[k] = inputGroup

        addView(inputGroup, params)
      }
    })
  }

  fun layoutInputsWithAnswers() {
    val q = props.question
    val inputs = q.inputs

    textView.post(Runnable {
      val layout = textView.layout

      // With no Layout yet, no groups are built and nothing is overlaid.
      if (layout != null) {
        for ((k, v) in inputGroupMapping) {
          val params = computeParams(layout, v.index, v.position)
          val input = inputs[k] as QuestionInput2
          val inputGroup = InputGroupLayout(env, v, input, bridge, props)

          inputGroup.bindLayout(layout, params.leftMargin)
          inputGroupViews[k] = inputGroup

          val userAnswer = props.inputLocator?.findInput(input.id)
          inputGroup.fillAnswer(userAnswer?.answerText?.toCharArray() ?: charArrayOf(), q)
          // Status is shown as soon as the group is filled, without waiting for a FlagInput event.
          applyInputStatus(true, inputGroup, q, userAnswer)

          addView(inputGroup, params)
        }
      }
    })
  }

  private fun computeParams(layout: Layout, index: Int, position: Int): LayoutParams {
    val indexRect = Rect()
    val startLine = layout.getLineForOffset(index)
    layout.getLineBounds(startLine, indexRect)

    val topMargin = indexRect.top
    val leftMargin = layout.getPrimaryHorizontal(index)
    val nextMargin = layout.getPrimaryHorizontal(position)

    val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    val positionLine = layout.getLineForOffset(position)
    val verticalOffset = nextMargin - leftMargin

    if (positionLine != startLine && verticalOffset > 0) {
      // 跨行solution
      params.leftMargin = 0
      val nextIndexRect = Rect()
      layout.getLineBounds(positionLine, nextIndexRect)
      params.topMargin = nextIndexRect.top
    } else {
      // 非跨行solution
      params.leftMargin = leftMargin.toInt()
      params.topMargin = topMargin
    }

    // Width is taken from the chosen leftMargin, so in the wrapped case it spans from the line
    // start to the end offset.
    params.width = (nextMargin - params.leftMargin).toInt()

    return params
  }

  /**
   * Used by onInputEvent to run the group's click handler once the delay passes.
   */
  private class DelayedAction internal constructor(private val inputGroupView: InputGroupLayout) : Runnable {
    override fun run() {
      inputGroupView.onInputClicked()
    }
  }


}
