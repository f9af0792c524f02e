/*
 * Counts of checked, confirmed and finished homework papers for one homeworkId.
 */
package com.ll100.leaf.model

class HomeworkStats: BaseModel() {
  var homeworkId =0L

  var checkedHomeworkPapersCount = 0

  var confirmedHomeworkPapersCount = 0

  var finishedHomeworkPapersCount = 0
}
