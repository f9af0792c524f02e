package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.QuestionCategory
import d.d.a.c.a.c_2
import d.d.a.c.a.e_2

class ErrorbagCategoryAdapter(questionCategories: List<QuestionCategory>) : c_2<QuestionCategory, e_2>(R.layout.errorbag_stat_group_item, questionCategories) {

    override fun q(holder: e_2, questionCategory: QuestionCategory) {
        val view = holder.itemView
        val titleTextView = view.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        titleTextView.text = questionCategory.name

        val countTextView = view.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countTextView.text = questionCategory.errorbagQuestionsCount.toString()


        val dividerView = view.findViewById<View>(R.id.divider_view)
        // Hides the divider under the last item; a category equal to the last one also loses its
        // divider, and an empty list throws here.
        if (w().last() == questionCategory) dividerView.visibility = View.GONE
    }

}
