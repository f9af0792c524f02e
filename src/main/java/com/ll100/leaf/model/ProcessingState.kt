/*
 * Processing states that can be turned back into constants from JSON strings.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class ProcessingState : Deserializer<ProcessingState>{
    creating, created, processing, processed;

    /**
     * Only the exact lowercase names map to a constant; any other string returns null, so valueOf
     * never throws here.
     */
    override fun deserialize(jsonEnum: String): ProcessingState? {
        return when(jsonEnum) {
            "creating" -> valueOf(jsonEnum)
            "created" -> valueOf(jsonEnum)
            "processing" -> valueOf(jsonEnum)
            "processed" -> valueOf(jsonEnum)
            else -> null
        }
    }
}
