/*
 * Holds one sentence's word scores, which SpeechResult.generate flattens into speakable details.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable

class SentenceResult : Serializable, Mappable {
  var details: List<WordScore> = arrayListOf()
}
