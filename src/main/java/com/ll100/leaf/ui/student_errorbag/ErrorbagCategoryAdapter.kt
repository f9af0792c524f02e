/*
 * Binds each question category to one row showing its name and error-bag question count, and hides
 * the row divider for the category that is last in the adapter's data.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.QuestionCategory
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ErrorbagCategoryAdapter(questionCategories: List<QuestionCategory>) : BaseQuickAdapter<QuestionCategory, BaseViewHolder>(R.layout.errorbag_stat_group_item, questionCategories) {

    override fun convert(holder: BaseViewHolder, questionCategory: QuestionCategory) {
        val view = holder.itemView
        val titleTextView = view.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        titleTextView.text = questionCategory.name

        val countTextView = view.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countTextView.text = questionCategory.errorbagQuestionsCount.toString()


        val dividerView = view.findViewById<View>(R.id.divider_view)
        // The check uses equality against data.last(); data can't be empty here because convert
        // only runs for one of its items. This branch only ever hides the divider and never sets
        // it back to visible.
        if (data.last() == questionCategory) dividerView.visibility = View.GONE
    }

}
