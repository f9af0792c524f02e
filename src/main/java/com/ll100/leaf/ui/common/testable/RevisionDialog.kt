package com.ll100.leaf.ui.common.testable

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ReviewStatus

/**
 * Result of one revision round: the questions revised in this round with their outcome. A failed
 * round offers to redo the same items or skip to the others; a passed round goes on to the
 * remaining items, or completes the revision when none are left.
 */
class RevisionDialog(
    activity: Activity,
    answerSheet: AnswerSheet?,
    questionIds: List<Long>,
    private val revisionAction: (List<AnswerRecord3>) -> Unit,
    private val dismissAction: (RevisionDialog) -> Unit,
    private val revisionItems: MutableList<AnswerRecord3>
) : AlertDialog(activity) {

    init {
        setCancelable(false)

        val sheetItems = answerSheet?.revisionItems ?: mutableListOf<AnswerRecord3>()
        val roundItems = sheetItems.filter { questionIds.contains(it.questionId) }
        val remainingItems = sheetItems.filter { it.state != ReviewStatus.revised && !questionIds.contains(it.questionId) }
        val failed = roundItems.any { it.state != ReviewStatus.revised }

        setMessage(roundItems.mapIndexed { i, item ->
            val result = if (item.state == ReviewStatus.revised) "正确" else "错误"
            "第${i + 1}题: $result"
        }.joinToString("\n"))

        when {
            failed -> {
                setTitle("订正失败")
                setButton(DialogInterface.BUTTON_NEGATIVE, "跳过") { _, _ -> nextOrFinish(remainingItems) }
                setButton(DialogInterface.BUTTON_POSITIVE, "重做") { _, _ -> revisionAction(revisionItems) }
            }
            remainingItems.isNotEmpty() -> {
                setTitle("订正正确")
                setButton(DialogInterface.BUTTON_POSITIVE, "下一题") { _, _ -> revisionAction(remainingItems) }
            }
            else -> {
                setTitle("订正完成")
                setButton(DialogInterface.BUTTON_POSITIVE, "完成") { _, _ -> dismissAction(this) }
            }
        }
    }

    private fun nextOrFinish(remainingItems: List<AnswerRecord3>) {
        if (remainingItems.isEmpty()) {
            dismissAction(this)
        } else {
            revisionAction(remainingItems)
        }
    }
}
