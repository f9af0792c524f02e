/*
 * Bundles a test paper with its entries, suites, questions and interpretation, and builds
 * repository objects from those lists. Each build call makes a new repository and adds the current
 * list's elements in order, so later changes to a list show up only after a new call.
 */
package com.ll100.leaf.model

class TestPaperContext : BaseModel() {
  lateinit var testPaper: TestPaper
  var testPaperEntries: MutableList<PaperItem> = arrayListOf()
  var suites: List<ContentBlock> = arrayListOf()
  var questions: List<Question> = arrayListOf()
  lateinit var interpretation: Interpretation

  fun buildEntryRepo(): ItemsByQuestion {
    val repo = ItemsByQuestion()
    testPaperEntries.forEach {
      repo.add(it)
    }
    return repo
  }

  fun buildQuestionRepo(): ItemIdQuery {
    val repo = ItemIdQuery()
    questions.forEach {
      repo.add(it)
    }
    return repo
  }

  fun buildSuiteRepo(): SuiteRepo {
    val repo = SuiteRepo()
    suites.forEach {
      repo.add(it)
    }
    return repo
  }
}
