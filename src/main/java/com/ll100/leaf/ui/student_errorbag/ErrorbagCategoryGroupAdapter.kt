/*
 * Renders each category group as a titled card holding a nested vertical list of that group's
 * categories. It forwards a tap on any nested row to onClickChildItem with the tapped category.
 * The outer list is fed CategoryGroup items, and each bind builds an ErrorbagCategoryAdapter over
 * that group's own categories list.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ErrorbagCategoryGroupAdapter(questionCategoryGroups: ArrayList<CategoryGroup>, private val onClickChildItem: (questionCategory: QuestionCategory) -> Unit, private val context: Context) : BaseQuickAdapter<CategoryGroup, BaseViewHolder>(R.layout.errorbag_recycle_item, questionCategoryGroups) {

    override fun convert(holder: BaseViewHolder, categoryGroup: CategoryGroup) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)

        titleTextView.text = categoryGroup.group
        // A new layout manager and nested adapter are set on every bind, so a recycled card shows
        // only the current group's categories.
        recyclerView.layoutManager = LinearLayoutManager(context)
        val categories = categoryGroup.categories
        val categoryAdapter: BaseQuickAdapter<QuestionCategory, BaseViewHolder> = ErrorbagCategoryAdapter(categories)
        recyclerView.adapter = categoryAdapter
        // The click position indexes the same categories list handed to the nested adapter, so
        // position 2 maps back to categories[2].
        categoryAdapter.setOnItemClickListener { _, _, position ->
            onClickChildItem(categories[position])
        }
    }
}
