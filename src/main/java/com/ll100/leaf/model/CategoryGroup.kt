/*
 * Pairs a group key with the question categories that belong to it.
 */
package com.ll100.leaf.model

class CategoryGroup(group: String, categories: List<QuestionCategory>) {
  val group = group
  val categories = categories

}
