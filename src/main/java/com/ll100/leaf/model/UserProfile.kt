/*
 * User profile fields plus event properties, which start as an empty map.
 */
package com.ll100.leaf.model

import java.util.HashMap

class UserProfile : BaseModel(), Trackable {
    lateinit var fullname: String
    lateinit var gradeCode: String
    var studentshipsCount: Int = 0
    override var eventProps: Map<String, Any> = HashMap()

}
