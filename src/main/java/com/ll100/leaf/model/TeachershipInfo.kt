package com.ll100.leaf.model

/**
 * A teachership together with the class it belongs to.
 */
class TeachershipInfo : BaseModel() {
    lateinit var teachership: Teachership
    lateinit var clazz: UserProfile
}
