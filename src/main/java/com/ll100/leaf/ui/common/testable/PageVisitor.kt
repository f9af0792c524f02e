/*
 * Visitor callbacks for four kinds of page, each of which does nothing by default.
 */
package com.ll100.leaf.ui.common.testable

interface PageVisitor {
  fun onEntryPage(page: TextEntry) {}

  fun onQuestionPage(page: EntryContainer) {}

  fun onOutroPage(page: SuiteItem) {}

  fun onIntroPage(page: QuestionItem) {}

}
