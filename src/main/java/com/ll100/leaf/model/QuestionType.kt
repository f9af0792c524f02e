package com.ll100.leaf.model

/**
 * Question kinds as the server names them. GsonHelper reads the server's "text" as textarea; every
 * other value is read by its constant name.
 */
enum class QuestionType {
    input,
    select,
    boolean,
    char,
    textarea,
    dialog,
    speech,
    shengtong_open,
    repeat;

    companion object {
        /**
         * Other spellings of boolean and char used by some screens; they are the same constants.
         */
        val boolean_: QuestionType
            get() = boolean

        val char_: QuestionType
            get() = char
    }
}
