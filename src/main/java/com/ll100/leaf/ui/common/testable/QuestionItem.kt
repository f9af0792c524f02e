/*
 * Models one question page as an EntryContainer that holds its PaperItem entries and a query of
 * questions. The init block copies id and column from the first entry and registers the
 * constructor's question, and questionType and questionList read back from that query. Page
 * visitors get an intro page and then a question page. The FACTORY picks QuestionEntry for
 * speakable questions and a plain QuestionItem otherwise.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.MediaItemSet
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import io.reactivex.Observable

open class QuestionItem(entries: MutableList<PaperItem>, question: Question) : EntryContainer(entries) {
    var testPaperRef: MediaItemSet? = null
    var questions = ItemIdQuery()
    open var column: Int? = null

    constructor(entry: PaperItem, question: Question) : this(mutableListOf(entry), question)

    val questionType: QuestionType
        get() = questionList.first().type

    val questionList: List<Question>
        get() = questions.items

    init {
        // first() throws if entries is empty; the single-entry constructor always passes one.
        val entry = entries.first()
        id = entry.id
        column = entry.column
        questions.add(question)
    }

    override fun accept2(visitor: PageVisitor) {
        visitor.onIntroPage(this)
        visitor.onQuestionPage(this)
    }

    override fun applyDefaults(view: ToggleListener, suitePageRepo: SuiteLoader) {
        super.applyDefaults(view, suitePageRepo)
        // Submitting is on when there are no questions, or when every question has a suiteId that
        // the loader finds. One question without a suiteId turns it off.
        view.onSubmittingChanged(questionList.isEmpty() || questionList.all { it.suiteId != null && suitePageRepo.suiteId.findAll(it.suiteId!!).isNotEmpty() })
    }

    open fun verify(view: ToggleListener): Observable<String> = Observable.just("OK")

    companion object FACTORY {
        fun create(entry: PaperItem, question: Question): QuestionItem {
            return if (question.isSpeakable) {
                QuestionEntry(entry, question)
            } else {
                QuestionItem(entry, question)
            }
        }
    }
}
