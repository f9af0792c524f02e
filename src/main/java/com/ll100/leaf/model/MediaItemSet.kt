/*
 * Builds a playback list of ItemRecords from audio content blocks and from question begin and
 * finish media. Items are appended in call order, all ids come from one counter, and every item
 * gets this set's id as its prefix.
 */
package com.ll100.leaf.model

import java.io.Serializable

class MediaItemSet(var id: String) : Serializable, Mappable {
  var items: MutableList<ItemRecord> = mutableListOf()

  var suites = mutableListOf<ContentBlock>()

  var suite: ContentBlock? = null

  var questions: MutableList<Question> = mutableListOf()

  var itemIdSeed: Int = 0

  fun add(suite: ContentBlock) {
    // Non-audio blocks are dropped entirely: they are not kept in suites or suite, and no item is
    // made.
    if(suite.mediaType != MediaKind.audio) { return }

    this.suite = suite
    suites.add(suite)

    // An audio block with a null mediaUrl makes the !! throw; a null duration is passed on as
    // null.
    val item = ItemRecord(nextItemId(), 0.0, suite.mediaDuration?.toDouble(), suite.mediaUrl!!)
    item.setPrefix(mediaId())
    items.add(item)
  }

  fun mediaId(): String {
    return id
  }

  fun isEmpty(): Boolean {
    return items.isEmpty()
  }

  fun nextItemId(): Int {
    // Pre-increment, so ids start at 1; a question with both begin and finish media after one
    // block takes ids 2 and 3.
    return ++itemIdSeed
  }

  fun add(question: Question) {
    questions.add(question)

    val beginMediaUrl = question.beginMediaUrl
    val beginMediaDuration = question.beginMediaDuration
    if (beginMediaUrl != null && beginMediaDuration != null) {
      val item = ItemRecord(nextItemId(), 0.0, beginMediaDuration.toDouble(), beginMediaUrl)
      item.setPrefix(mediaId())
      items.add(item)
    }

    val finishMediaUrl = question.finishMediaUrl
    val finishMediaDuration = question.finishMediaDuration
    if (finishMediaUrl != null && finishMediaDuration != null) {
      val item = ItemRecord(nextItemId(), 0.0, finishMediaDuration.toDouble(), finishMediaUrl)
      item.setPrefix(mediaId())
      items.add(item)
    }
  }
}
