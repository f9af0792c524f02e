/*
 * Lists category groups as titled rows, each holding its own nested list of categories drawn by
 * ErrorbagCategoryAdapter2. Each bind creates a fresh child adapter over the group's categories
 * and the shared categoryIds. A tap on a child row is passed back through onClickChildItem with
 * the tapped category, so selection handling stays with the caller.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory

class ErrorbagCategoryGroupAdapter2(questionCategoryGroups: ArrayList<CategoryGroup>,
                                    private val onClickChildItem: (questionCategory: QuestionCategory) -> Unit,
                                    private val context: Context,
                                    private val categoryIds: ArrayList<Long>) : BaseQuickAdapter<CategoryGroup, BaseViewHolder>(R.layout.errorbag_recycle_item, questionCategoryGroups) {

    override fun convert(holder: BaseViewHolder, categoryGroup: CategoryGroup) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)
        titleTextView.text = categoryGroup.group
        // A new layout manager and child adapter are set on every bind, so a recycled row always
        // shows the current group's categories rather than the previous group's.
        recyclerView.layoutManager = LinearLayoutManager(context)
        val questionCategories = categoryGroup.categories
        val adapter = ErrorbagCategoryAdapter2(questionCategories, categoryIds)
        recyclerView.adapter = adapter
        // The position indexes the questionCategories captured for this group; for example,
        // position 2 in a group of five gives its third category.
        adapter.setOnItemClickListener({ _, _, position ->
            onClickChildItem(questionCategories[position])
        })
    }
}
