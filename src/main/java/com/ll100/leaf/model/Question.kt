/*
 * Models a question with its type, scoring rule, content, media timings and inputs. The type
 * decides the label text and whether the answer is spoken audio, and inputScore splits a
 * question's score across its inputs in proportion to their weights using the fraction helpers.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import org.apache.commons.math3.fraction.BigFraction
import com.ll100.leaf.utils.add2
import com.ll100.leaf.utils.divide2
import com.ll100.leaf.utils.multiply2

class Question : BaseModel() {
    lateinit var type: QuestionType
    lateinit var category: QuestionCategory
    var suiteId: Long? = null
    var suitePosition: String? = null
    var scoreRule: ScoreRule? = null
    var formattedContent: List<PlainRecord> = ArrayList()
    var formattedSolution: List<PlainRecord>? = null
    var hideNo = false
    var maxAttachmentsCount: Int = 0
    var manualCheck = false
    var beginMediaUrl: String? = null
    var beginMediaDuration: BigDecimal? = null
    var waitingTime: BigDecimal? = null
    var answerTimeout: Int? = null
    var contentAccessibility: String? = null
    var shengtongOpenType: Int = 0
    var finishMediaUrl: String? = null
    var finishMediaDuration: BigDecimal? = null

    var inputs: List<QuestionInput2> = ArrayList()
    var options: List<RichText> = ArrayList()
    var keypoints: List<KeypointWeight>? = null
    var collectRate: BigDecimal? = null

    /**
     * Only dialog, speech and repeat count here; isSpeakable also includes shengtong_open.
     */
    fun answerIsAudio(): Boolean {
        return listOf(QuestionType.dialog, QuestionType.speech, QuestionType.repeat).contains(type)
    }

    /**
     * Types with no case here, such as repeat, fall through to the else label.
     */
    fun getTypeText(): String {
        val text = when (type) {
            QuestionType.input -> "填空题"
            QuestionType.select -> "选择题"
            QuestionType.boolean -> "是非题"
            QuestionType.char -> "填字题"
            QuestionType.textarea -> "文本题"
            QuestionType.dialog -> "对话题"
            QuestionType.speech -> "朗读题"
            QuestionType.shengtong_open -> "开放题"
            else -> "未知"
        }

        return text
    }

    /**
     * Scales the score by this input's weight over the sum of all weights: with weights 1, 1 and 2
     * and score 4, the weight-2 input gets 4 × 2 / 4 = 2. Throws if no input has the given id.
     */
    fun inputScore(inputId: Long, score: BigFraction): BigFraction {
        val total = inputs.fold(BigFraction.ZERO) { acc, input ->
            acc.add2(input.weight)
        }

        val input = inputs.find { input ->
            input.id == inputId
        }!!

        val raw = score.multiply2(input.weight)

        return raw.divide2(total)
    }

    val isSpeakable: Boolean
        get() {
            return listOf(QuestionType.dialog, QuestionType.speech, QuestionType.shengtong_open, QuestionType.repeat).contains(type)
        }
}
