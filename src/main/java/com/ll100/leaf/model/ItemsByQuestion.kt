package com.ll100.leaf.model

class ItemsByQuestion : ObservableList<PaperItem>() {

  /**
   * Questionless items share the -1 key, so they collide in the index.
   */
  override fun initialize() {
    // Items without a question are keyed under -1
    id = listeners.subscribe { it.questionId ?: -1L }
  }
}
