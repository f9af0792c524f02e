package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.SectionEntity
import com.ll100.leaf.model.QuestionCategory

/**
 * One row of the category filter list: a group header with its title, or an entry holding a
 * category (null for the "全部题型" entry).
 */
class ErrorCategoryItem : SectionEntity<QuestionCategory> {
    constructor(isHeader: Boolean, header: String) : super(isHeader, header)
    constructor(category: QuestionCategory?) : super(category)
}
