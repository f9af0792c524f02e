/*
 * Pairs a ClazzStudent with a UserProfile stored as clazz; both must be set before reading.
 */
package com.ll100.leaf.model

class Enrollment : BaseModel() {
    lateinit var studentship: ClazzStudent
    lateinit var clazz: UserProfile
}
