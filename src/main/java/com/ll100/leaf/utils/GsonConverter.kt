/*
 * Adapts GsonHelper to the storage Transformer interface and keeps the full Type, so generic
 * values such as lists round-trip.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import lib.common.storage.Transformer

open class GsonConverter<T>(private val klass: Type): Transformer<T> {

    override fun serialize(file: T?): String {
        return GsonHelper.toJsonWithType(file, klass)
    }

    override fun deserialize(value: String?): T? {
        if (value == null) {
            return null
        }
        // Malformed JSON yields null just like a null input; only JsonSyntaxException is caught.
        try {
            return GsonHelper.fromJson2<T>(value, klass)
        } catch (e: JsonSyntaxException) {
            return null
        }
    }
}
