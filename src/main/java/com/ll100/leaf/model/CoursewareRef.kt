/*
 * Pairs a courseware with optional partition, schoolbook and textbook ids; uniqId prefers the
 * partition's id over the courseware's.
 */
package com.ll100.leaf.model

class CoursewareRef(val courseware: Courseware, val partition: TestPaperInfo?, val schoolbookId: Long?, val textbookId: Long?): BaseModel() {
  fun uniqId(): Long {
    return partition?.id ?: courseware.id
  }
}
