/*
 * A RelativeLayout that inflates its own layout into itself and shows a one-line summary of
 * revised versus still-unrevised answer records.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.model.ReviewStatus

class HomeworkRevisedView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_homework_revised, this)
    }

    fun showRevisionStatus(revisionItems: List<AnswerRecord3>) {
        // Every record counts as revisable whatever its state. Example: 5 records with 2 revised
        // gives "已订正 2 题, 还需要订正 3 题".
        val revisedCount = revisionItems.count { it.state == ReviewStatus.revised }
        val revisableCount = revisionItems.size

        reviseText.text = "已订正 ${revisedCount} 题, 还需要订正 ${revisableCount - revisedCount} 题"
    }

    val reviseText: TextView by bindView(R.id.revise_text)

}
