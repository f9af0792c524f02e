/*
 * A user profile with gender, avatar, birthday and activation fields; equality and hashing use
 * only the id, and the gender checks compare against male and female.
 */
package com.ll100.leaf.model

import java.util.Date

open class User3 : BaseModel() {
    lateinit var username: String
    var name: String? = null
    lateinit var usercode: String

    var genderText: String? = null
    var gender: String? = null
    var avatarUrl: String? = null
    var isActived: Boolean = false
    var authcode: String? = null
    var birthday: Date? = null
    lateinit var nameOrder: String

    val isMale: Boolean
        get() {
            return gender == "male"
        }

    val isFemale: Boolean
        get() {
            return gender == "female"
        }

    /**
     * Two User3 objects with the same id are equal; any other object goes to BaseModel's
     * primaryValue comparison.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is User3 -> {
                other.id == id
            }
            else -> {
                super.equals(other)
            }
        }
    }

    /**
     * Matches equals, which looks only at id, so equal users always share a hash.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
