/*
 * Describes one assigned courseware item and derives flags from its raw fields. The coursewareType
 * string selects one of five kinds, allowPublishedScore lists who may see scores, and ownership
 * marks class homework. typeName turns the kind flags into a display label.
 */
package com.ll100.leaf.model

class CoursewareDetail: BaseModel(), Trackable {
  lateinit var ownership: Scope2
  var coursewareId: Long = 0
  var partitionName: String? = null
  lateinit var textbookName: String
  lateinit var coursewareType: String
  lateinit var coursewareName: String
  lateinit var coursewareToken: String
  var examTime: Int = 0
  lateinit var coursewareStandard: RankMode
  lateinit var schoolbook: Schoolbook
  var workathonId: Long = 0
  var ticketCode: String? = null
  /**
   * Only the entries "workathoner" and "clazz" are checked by the flags below; any other entries
   * have no effect on them.
   */
  var allowPublishedScore: List<String> = mutableListOf()
  var allowDisplayCorrect: Boolean = false
  var testPaperPartitionId: Long? = null
  var coursewareSubhead: String? = null

  override var eventProps: MutableMap<String, Any> = hashMapOf()

  val isAllowStudentsPublishedScore: Boolean
    get() = allowPublishedScore.contains("workathoner")
  val isAllowClazzPublishedScore: Boolean
    get() = allowPublishedScore.contains("clazz")
  val isSpeechText: Boolean
    get() = coursewareType == "SpeechText"
  val isRepeatText: Boolean
    get() = coursewareType == "RepeatText"
  val isListenText: Boolean
    get() = coursewareType == "ListenText"
  val isTestPaper: Boolean
    get() = coursewareType == "TestPaper"
  val isReference: Boolean
    get() = coursewareType == "Reference"
  /**
   * True only for clazz ownership; any other Scope2 value is not treated as class homework.
   */
  val isClazzHomework: Boolean
    get() = ownership == Scope2.clazz
  /**
   * Checks the kinds in a fixed order and returns the first match's label, using exact
   * case-sensitive comparison, so "testPaper" matches nothing and yields the fallback 未知.
   */
  fun typeName(): String {
    if (isTestPaper) {
      return "试卷练习"
    } else if (isReference) {
      return "文章阅读"
    } else if (isListenText) {
      return "课本听力"
    } else if (isSpeechText) {
      return "课本朗读"
    } else if (isRepeatText) {
      return "课本跟读"
    } else {
      return "未知"
    }
  }
}
