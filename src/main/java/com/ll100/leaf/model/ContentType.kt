package com.ll100.leaf.model

/**
 * Kind of a question suite; a cloze suite is laid out together with its questions.
 */
enum class ContentType {
    cloze
}
