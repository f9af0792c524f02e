package com.ll100.leaf.model

class CurrentUser: BaseModel(), Trackable {

  var unreadedNoticesCount: Int = 0

  var primaryClazz: UserProfile? = null

  var primarySchool: Product? = null

  var unfinishedHomeworksCount: Int = 0

  /**
   * Starts as an empty mutable map that callers can fill with event properties.
   */
  override var eventProps: MutableMap<String, Any> = hashMapOf()
}
