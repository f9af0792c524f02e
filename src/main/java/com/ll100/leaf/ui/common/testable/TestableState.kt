/*
 * Holds a testable page's paper items and input mode, and derives suiteKey from them. The key uses
 * the first suite entry's id, or else the suite of the first question entry whose question has one
 * in the session's question repository.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem
import java.io.Serializable

class TestableState(private var context: TestableSession): Serializable {
    var entries: MutableList<PaperItem> = ArrayList()
    var questionEntries: MutableList<PaperItem> = ArrayList()
    var mode = InputMode.normal

    val suiteKey: String?
        get() {
            val questionSuite = entries.firstOrNull { it.isSuite }
            if (questionSuite != null) {
                return "suite-${questionSuite.suiteId}"
            }

            // The !! operators make a question entry throw if it has no id or its question is not
            // indexed. Example: suite id 7 gives "suite-7".
            val question = entries.firstOrNull { it.isQuestion && context.questionRepo.index.findLast(it.questionId!!)!!.suiteId != null }
            if (question != null) {
                return "suite-${context.questionRepo.index.findLast(question.questionId!!)!!.suiteId}"
            }
            return null
        }
}
