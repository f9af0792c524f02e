/*
 * Receives an answered QuestionInput2 with its InlineElement payloads and exposes a
 * SpeechSynthesizerSession named recorder.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.InlineElement
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.speech.SpeechSynthesizerSession

interface AnswerListener {
  fun onAnswer(input: QuestionInput2, payloads: List<InlineElement>)

  val recorder: SpeechSynthesizerSession
}
