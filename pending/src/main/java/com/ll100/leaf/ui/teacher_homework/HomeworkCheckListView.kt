/*
 * Shows one page of the homework check list as a list that takes the full height of its rows.
 * setData must run before showPage, because showPage reads both lateinit fields to build the
 * adapter and would otherwise throw UninitializedPropertyAccessException.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.ui.common.testable.CheckListPage
import com.ll100.leaf.ui.common.testable.HomeworkCheckView

class HomeworkCheckListView(context: Context, attrs: AttributeSet) : ExpandableHeightListView(context, attrs), HomeworkCheckView {
	lateinit var uncheckedAnswerSheetsMapping: Map<Long, Set<AnswerSheet>>
	lateinit var clickQuestionItemAction: (PaperItem) -> Unit

	/**
	 * Stores the data only; nothing is shown until showPage builds an adapter from it.
	 */
	fun setData(uncheckedAnswerSheetsMapping: Map<Long, Set<AnswerSheet>>, clickQuestionItemAction: (PaperItem) -> Unit) {
		this.uncheckedAnswerSheetsMapping = uncheckedAnswerSheetsMapping
		this.clickQuestionItemAction = clickQuestionItemAction
	}

	/**
	 * Replaces the adapter on every page change, so rows never carry over between pages.
	 */
	override fun showPage(page: CheckListPage) {
		adapter = CheckListAdapter(page.checkListItemPageProperty, uncheckedAnswerSheetsMapping, clickQuestionItemAction)
		isExpanded = true
	}
}
