/*
 * Formats dates, durations and scores into display strings; each method builds its own formatter
 * per call, so no formatter instance is shared between threads.
 */
package com.ll100.leaf.utils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.commons.math3.fraction.BigFraction

object DateFormatUtils {
    val dateTimePattern = "yyyy-MM-dd HH:mm"
    val chineseDatePattern = "yyyy年MM月dd日"
    val datePattern = "yyyy-MM-dd"

    fun formatDate(date: Date, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.CHINA).format(date)
    }

    fun formatDateChina(date: Date, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.CHINA).format(date)
    }

    fun formatMinuteSecond(seconds: Long): String {
        val divider = 60L
        // Splits seconds into whole minutes and a remainder padded to two digits: 125 gives 2 and
        // 5, shown as "2:05".
        val minutes = seconds / divider
        return String.format("%d:%02d", minutes, seconds - divider * minutes)
    }

    fun formatScore(score: BigFraction): String {
        // bigDecimalValue(4, 3) keeps four decimals using ROUND_FLOOR, then "#.#" keeps at most
        // one decimal and drops a trailing zero: 7/3 becomes 2.3333 and then "2.3", while 3
        // becomes "3".
        return DecimalFormat("#.#").format(score.bigDecimalValue(4, 3))
    }

    fun formatMinuteSecondChinese(seconds: Long): String {
        val divider = 60L
        val minutes = seconds / divider
        // Uses the same split as formatMinuteSecond with Chinese minute and second units, so 125
        // gives "2 分 05 秒".
        return String.format("%d 分 %02d 秒", minutes, seconds - divider * minutes)
    }
}
