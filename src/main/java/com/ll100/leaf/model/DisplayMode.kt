package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

/**
 * How a block is displayed; any value not known here reads as normal (see GsonHelper).
 */
enum class DisplayMode : Deserializer<DisplayMode> {
    normal;

    /**
     * GsonHelper calls this on the default constant it registers, so an unknown name gives that
     * default.
     */
    override fun deserialize(value: String): DisplayMode {
        return values().firstOrNull { it.name == value } ?: this
    }
}
