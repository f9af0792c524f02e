package com.ll100.leaf.model

import java.math.BigDecimal

/**
 * Score of one spoken word in a recording assessment.
 */
class SpeakableDetail : BaseModel() {
    lateinit var word: String
    var score: BigDecimal = BigDecimal.ZERO

    val doubleScore: Double
        get() = score.toDouble()
}
