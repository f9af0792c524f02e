package com.ll100.leaf.utils

import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type

open class GsonConverter<T>(private val klass: Type): d.l.c.e_2<T> {

    override fun a(file: T): String {
        return GsonHelper.toJsonWithType(file, klass)
    }

    /**
     * Null input and malformed JSON both give null rather than throwing.
     */
    override fun b(value: String?): T? {
        if (value == null) {
            return null
        }
        try {
            return GsonHelper.fromJson2<T>(value, klass)
        } catch (e: JsonSyntaxException) {
            return null
        }
    }
}
