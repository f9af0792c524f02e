/*
 * A school subject whose code string drives the English and Chinese checks.
 */
package com.ll100.leaf.model

class Subject2 : BaseModel() {
    lateinit var code: String
    lateinit var name: String
    var description: String? = null
    var posterUrl: String? = null
    var online = false
    lateinit var ticketCode: String

    val isEnglish: Boolean
        get() {
            return code == "english"
        }

    val isChinese: Boolean
        get() {
            return code == "chinese"
        }

    /**
     * Built from the id alone, so id 7 gives SUBJECT-7 whatever the code.
     */
    fun toCacheKey(): String {
        return "SUBJECT-$id"
    }
}
