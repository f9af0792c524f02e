/*
 * Holds unread-notice and unfinished-homework counts, an optional primary clazz and school, a
 * membership expiry date, and the mutable eventProps map that Trackable requires.
 */
package com.ll100.leaf.model

import java.util.Date

class CurrentUser: BaseModel(), Trackable {

  var unreadedNoticesCount: Int = 0

  var primaryClazz: UserProfile? = null

  var primarySchool: Product? = null

  var unfinishedHomeworksCount: Int = 0

  var memberExpiredOn: Date? = null

  override var eventProps: MutableMap<String, Any> = hashMapOf()
}
