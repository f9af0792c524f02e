/*
 * Model wrapping one mutable, nullable HomeworkPaperStatistic reference.
 */
package com.ll100.leaf.model

class HomeworkPaperLink(var homeworkPaper: HomeworkPaperStatistic?) : BaseModel()
