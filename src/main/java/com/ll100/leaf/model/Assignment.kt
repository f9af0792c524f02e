/*
 * Describes an assignment given to a class, with its homeworks, dates and tracking properties. Its
 * stage string separates exam-like work from ordinary homework.
 */
package com.ll100.leaf.model

import java.util.Date

class Assignment : BaseModel(), Trackable {
  var subjectId: Long = 0
  lateinit var subjectName: String
  lateinit var clazz: UserProfile
  lateinit var assignerName: String
  var remark: String? = null
  var published: Boolean = false
  var homeworks: MutableList<CoursewareDetail> = mutableListOf()
  lateinit var publishedAt: Date
  lateinit var deadlineAt: Date
  lateinit var stage: String
  lateinit var stageText: String
  var examNo: String? = null

  var workathonersCount: Int = 0

  override var eventProps: MutableMap<String, Any> = hashMapOf()

  /**
   * True when any homework in the list has the given id. An empty list gives false.
   */
  fun hasHomework(homeworkId: Long?): Boolean {
    return homeworks.any { it.id == homeworkId  }
  }

  /**
   * Only the stage values "exam" and "classroom" count. Any other stage, including the homework
   * stage values, gives false.
   */
  fun isExamOrClassroom():Boolean {
    return stage == "exam" || stage == "classroom";
  }

  companion object {
    /**
     * Map labels to stage codes. The two exam codes are exactly the ones isExamOrClassroom
     * accepts.
     */
    val examStages: HashMap<String, String> = hashMapOf("随堂考" to "classroom", "正式考试" to "exam")
    val homeworkStages: HashMap<String, String> = hashMapOf("预习" to "prepare", "课后" to "home")
  }
}
