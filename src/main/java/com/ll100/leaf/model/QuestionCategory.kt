/*
 * A named question category within a group, shown as a heading titled with its name, with a count
 * of its error-bag questions.
 */
package com.ll100.leaf.model

class QuestionCategory : BaseModel(), HeadingItem {
  lateinit var name: String
  lateinit var group: String
  lateinit var groupName: String
  var errorbagQuestionsCount: Int = 0
  /**
   * Builds a cache key from the id, keeping the space; for example, id 7 gives "question-category-
   * 7".
   */
  fun pageCachedKey(): String {
    return "question-category- ${id}"
  }

  override val title: String
    get() {
      return name
    }

  override fun headingType(): String {
    return "QuestionCategory"
  }
}
