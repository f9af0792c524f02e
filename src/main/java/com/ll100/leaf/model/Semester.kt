package com.ll100.leaf.model

/**
 * School term used to filter schoolbooks; code is the value sent as the "semester" query parameter
 * and compared with Schoolbook.semester, name is the label shown in the picker.
 *
 * A data class, so a Semester equals any other with the same code and name (the picker looks its
 * start position up with indexOf).
 */
data class Semester(val code: String, val name: String) {

    companion object {
        /**
         * Every term, in picker order.
         */
        fun all(): List<Semester> {
            return listOf(Semester("first", "上学期"), Semester("second", "下学期"))
        }
    }
}
