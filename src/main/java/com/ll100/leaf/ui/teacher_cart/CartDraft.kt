/*
 * Holds a cart draft's paper block, questions and question details, starting empty or null;
 * setPaperInfo keeps nothing.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.MediaSource
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail

class CartDraft {
    var paper: ContentBlock? = null
    var questions: List<Question> = ArrayList()
    var questionDetails: List<QuestionDetail> = ArrayList()

    // The value is accepted but not kept.
    fun setPaperInfo(paperInfo: MediaSource?) {}
}
