/*
 * Shows one question category per row with its name, its error-question count and a check icon.
 * The icon is checked when the category's id is in the shared categoryIds list. That list is read
 * on every bind, so editing it and rebinding updates the marks.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.QuestionCategory

/**
 * categoryIds is stored as the list that was passed in, not a copy, so an owner that changes it
 * changes which rows show as checked on their next bind.
 */
class ErrorbagCategoryAdapter2(
        questionCategories: List<QuestionCategory>,
        private val categoryIds: ArrayList<Long>) : BaseQuickAdapter<QuestionCategory, BaseViewHolder>(R.layout.errorbag_stat_group_item, questionCategories) {

    override fun convert(holder: BaseViewHolder, questionCategory: QuestionCategory) {
        val itemView = holder.itemView
        val titleTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        titleTextView.text = questionCategory.name
        val countTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countTextView.text = questionCategory.errorbagQuestionsCount.toString()

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        val checkIconView = itemView.findViewById<ImageView>(R.id.select_icon_image)
        // The icon is always made visible, and only its image switches between the checked and
        // unchecked states below.
        checkIconView.visibility = View.VISIBLE

        // Hides the divider under the final row; the match uses QuestionCategory equality, so an
        // item equal to the last one would also lose its divider.
        if (data.last() == questionCategory) {
            dividerView.visibility = View.GONE
        }

        // Membership is by id: with categoryIds [3, 7], the rows whose ids are 3 and 7 get the
        // check image and every other row gets the unchecked one.
        if (categoryIds.contains(questionCategory.id)) {
            checkIconView.setImageResource(R.drawable.select_check)
        } else {
            checkIconView.setImageResource(R.drawable.select_uncheck)
        }
    }
}
