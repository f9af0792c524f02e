package com.ll100.leaf.model

class ItemIdQuery : ObservableList<Question>() {
  override fun initialize() {
    // Rebuilds the id listener from the current listeners each time initialize runs.
    idListener = listeners.findAll { l -> l.id }
  }
}
