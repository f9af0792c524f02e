/*
 * Holds a test's pages and the two page lookups that buildPages fills in together.
 */
package com.ll100.leaf.ui.common.testable

class TestPlan {

  var pages: List<EntryContainer> = mutableListOf()

  lateinit var mode: ViewMode

  var enabled = false

  lateinit var questionPageRepo: SuiteIdLoader

  lateinit var suitePageRepo: SuiteLoader

  /**
   * Parses entries, lets the optional function adjust the builder, then builds. Both lateinit
   * lookups stay unset until this runs.
   */
  fun buildPages(context: TestableSession, function: ((TestableSectionBuilder) -> Unit)? = null) {
    val builder = TestableSectionBuilder(context)
    builder.parseEntries()
    if (function != null) {
      function(builder)
    }
    pages = builder.buildItems()
    suitePageRepo = builder.suiteItems
    questionPageRepo = builder.questionItems
  }

}
