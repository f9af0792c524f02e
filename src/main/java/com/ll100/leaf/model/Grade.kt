package com.ll100.leaf.model

/**
 * A school grade. code is what the server takes as grade_code ("grade1" for the first year up to
 * "grade12"), name is the label shown and also the courseware grouping of that grade.
 *
 * Grades are equal when their codes are equal, so a grade read from the server matches the same
 * grade from [options].
 */
class Grade(var code: String = "", var name: String = "") : BaseModel() {

    override val primaryValue: Any?
        get() = code

    companion object {
        /**
         * Every grade, in school order.
         */
        val options: List<Grade> = listOf(
            Grade("grade1", "一年级"),
            Grade("grade2", "二年级"),
            Grade("grade3", "三年级"),
            Grade("grade4", "四年级"),
            Grade("grade5", "五年级"),
            Grade("grade6", "六年级"),
            Grade("grade7", "七年级"),
            Grade("grade8", "八年级"),
            Grade("grade9", "九年级"),
            Grade("grade10", "高一"),
            Grade("grade11", "高二"),
            Grade("grade12", "高三")
        )

        /**
         * Used when neither the class nor the account has a grade: the first grade of [options].
         */
        const val DEFAULT_GRADE_CODE = "grade1"

        fun defaultCode(): String = DEFAULT_GRADE_CODE

        /**
         * A new list each call, so callers may change it.
         */
        fun all(): List<Grade> = options.toList()

        /**
         * Grade names in school order, for sorting groupings by grade.
         */
        fun order(): List<String> = options.map { it.name }
    }
}
