/*
 * Courseware record whose properties are set after construction; the lateinit ones throw if read
 * before they are assigned. The kind checks look at the runtime subclass, not at a stored field,
 * so a TestPaper instance reports isTestPaper as true. The heading title comes from name,
 * headingType is the fixed string "Courseware", and eventProps starts as an empty map.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date
import java.util.HashMap

open class Courseware : BaseModel(), HeadingItem, Trackable {
    lateinit var code: String
    lateinit var name: String
    var partitionName: String? = null
    lateinit var precision: BigDecimal
    lateinit var state: String
    var tagList: List<String> = ArrayList()
    var badges: List<String> = ArrayList()
    var textbookId: Long = 0
    lateinit var textbookName: String
    lateinit var token: String
    var estimateTime: Int = 0
    lateinit var standard: RankMode
    /**
     * Nullable, yet it defaults to 0 rather than null.
     */
    var suggestedSchoolbookId: Long? = 0

    var createdAt: Date? = null
    var ticketCode: String? = null

    var creatorId: Long = 0
    var creatorName: String? = null
    var studentBadges: List<String> = ArrayList()
    var teacherBadges: List<String> = ArrayList()
    var grouping: String? = null
    var unitTextCode: String? = null
    var shared: Boolean = false
    var subhead: String? = null
    override var eventProps: Map<String, Any> = HashMap()

    /**
     * Exact, case-sensitive match on the string trial in badges only.
     */
    fun isTrial(): Boolean = badges.contains("trial")

    val isListenText: Boolean
        get() = this is MediaContent

    val isTestPaper: Boolean
        get() = this is TestPaper

    val isReference: Boolean
        get() = this is MediaContent4

    val isSpeechText: Boolean
        get() = this is MediaContent3

    val isRepeatText: Boolean
        get() = this is MediaElement

    override val title: String
        get() = name

    /**
     * The key has a space after the hyphen, so id 7 gives "courseware- 7"; any lookup must build
     * the same text.
     */
    fun pageCachedKey(): String = "courseware- $id"

    /**
     * Exact, case-sensitive comparison, so "Online" counts as not online.
     */
    fun online(): Boolean = state == "online"

    override fun headingType(): String{ return "Courseware"}
}
