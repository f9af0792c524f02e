/*
 * Two-value scope that can be read from JSON text.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class Scope2 : Deserializer<Scope2> {
    clazz, school;

    /**
     * Unknown strings give null instead of an exception from valueOf.
     */
    override fun deserialize(jsonEnum: String): Scope2? {
        return when (jsonEnum) {
            "clazz" -> valueOf(jsonEnum)
            "school" -> valueOf(jsonEnum)
            else -> null
        }
    }
}
