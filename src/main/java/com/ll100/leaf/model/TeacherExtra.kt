/*
 * Teacher-side user data: an optional primary teachership and school, counters that start at zero,
 * and event properties for Trackable.
 */
package com.ll100.leaf.model

import java.util.HashMap

class TeacherExtra : BaseModel(), Trackable {
  var primaryTeachership: Teachership? = null
  var primarySchool: Product? = null
  var unreadedNoticesCount: Int = 0
  var unconfirmedHomeworksCount: Int = 0
  var point: Int = 0
  override var eventProps: Map<String, Any> = HashMap()
}
