package com.ll100.leaf.model

class ItemIdQuery : ObservableList<Question>() {
  override fun initialize() {
    // Subscribes the id index to the listeners once, when initialize runs.
    id = listeners.subscribe { l -> l.id }
  }

  /**
   * Questions by id; findLast gives the most recently added question with that id.
   */
  val index: KeyedIndex<Long, Question>
    get() = id
}
