package com.ll100.leaf.model

/**
 * Courseware of type "TestPaper". totalScore is kept as the server's text (e.g. "100"), shown as
 * is; partitions are the paper's parts, each with its own name, score and question count.
 */
class TestPaper : Courseware() {
    lateinit var totalScore: String
    var questionsCount: Int = 0
    var partitions: List<TestPaperInfo> = ArrayList()
}
