/*
 * Turns an accuracy value into display text, depending on RankMode. The result is either a letter
 * grade with an optional "+" suffix, or the number split into integer and fractional parts.
 * buildScoreText then styles that pair as a SpannableStringBuilder. scoreRatio and parseGradeLevel
 * are standalone number helpers.
 */
package com.ll100.leaf.utils

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import com.ll100.leaf.model.RankMode
import java.math.BigDecimal
import java.util.regex.Pattern

object AccuracyFormatter {
    fun toGrade(accuracy: BigDecimal, standard: RankMode): Pair<String, String?> = when(standard) {
        RankMode.rank -> toRankGrade(accuracy)
        RankMode.shanghai_rank -> toShanghaiGrade(accuracy)
        else -> splitAccuracy(accuracy)
    }

    /**
     * Returns the first run of digits and its optional decimal part, for example 87.50 gives
     * ("87", ".50") and 90 gives ("90", null).
     */
    fun splitAccuracy(accuracy: BigDecimal): Pair<String, String?> {
        val matcher = Pattern.compile("(\\d+)(\\.\\d+)?").matcher(accuracy.toString())
        if (matcher.find()) {
            return Pair(matcher.group(1), matcher.group(2))
        } else {
            return Pair(accuracy.toString(), null)
        }
    }

    /**
     * Each band includes its lower bound, so 84.99 gives ("B", "+"), 85 gives ("A", null), 95
     * gives ("A", "+"), and any negative value gives E.
     */
    fun toRankGrade(accuracy: BigDecimal): Pair<String, String?> = when {
        accuracy < BigDecimal(0) -> Pair("E", null)
        accuracy < BigDecimal(60) -> Pair("D", null)
        accuracy < BigDecimal(70) -> Pair("C", null)
        accuracy < BigDecimal(80) -> Pair("B", null)
        accuracy < BigDecimal(85) -> Pair("B", "+")
        accuracy < BigDecimal(95) -> Pair("A", null)
        else -> Pair("A", "+")
    }

    /**
     * Uses the same bands as toRankGrade but without "+" and with no 80 split, so 80 gives B and
     * 85 gives A.
     */
    fun toShanghaiGrade(accuracy: BigDecimal): Pair<String, String?> = when {
        accuracy < BigDecimal(0) -> Pair("E", null)
        accuracy < BigDecimal(60) -> Pair("D", null)
        accuracy < BigDecimal(70) -> Pair("C", null)
        accuracy < BigDecimal(85) -> Pair("B", null)
        else -> Pair("A", null)
    }

    /**
     * Both grade modes render the suffix as a superscript, while other modes render a percentage.
     */
    fun buildScoreText(standard: RankMode, score: Pair<String, String?>): SpannableStringBuilder = when(standard) {
        RankMode.rank -> buildSuperscriptSpan(score)
        RankMode.shanghai_rank -> buildSuperscriptSpan(score)
        else ->  buildPercentSpan(score)
    }

    /**
     * For example, ("B", "+") renders as B with a superscript "+", and ("A", null) renders as
     * plain "A".
     */
    fun buildSuperscriptSpan(value: Pair<String, String?>): SpannableStringBuilder {
        val main = SpannableStringBuilder(value.first)
        if (value.second != null) {
            val years = SpannableStringBuilder(value.second ?: "")
            years.setSpan(SuperscriptSpan(), 0, years.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return SpannableStringBuilder().append(main).append(years)
        } else {
            return main
        }
    }

    /**
     * The "%" sign is shown at one third size, with the fractional part at half size placed
     * between the integer and the sign, so ("87", ".50") renders as 87.50%.
     */
    fun buildPercentSpan(value: Pair<String, String?>): SpannableStringBuilder {
        val main = SpannableStringBuilder(value.first)
        val years = SpannableStringBuilder("%")
        years.setSpan(RelativeSizeSpan(0.33f), 0, years.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        if (value.second != null) {
            val gradeTip = SpannableStringBuilder(value.second ?: "")
            gradeTip.setSpan(RelativeSizeSpan(0.5f), 0, gradeTip.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return SpannableStringBuilder().append(main).append(gradeTip).append(years)
        } else {
            return SpannableStringBuilder().append(main).append(years)
        }
    }

    /**
     * A zero total returns 0 instead of dividing; otherwise the result has 4 decimals rounded half
     * up, so 2 of 3 gives 0.6667.
     */
    fun scoreRatio(score: BigDecimal, totalScore: BigDecimal): BigDecimal {
        if (totalScore.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO
        }
        return score.divide(totalScore, 4, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Strips "grade" and adds 6, so "grade3" gives 9 and null gives 13; any text that is not a
     * number after stripping throws NumberFormatException.
     */
    fun parseGradeLevel(gradeText: String?): Int = gradeText?.replace("grade", "")?.toInt()?.plus(6) ?: 13
}
