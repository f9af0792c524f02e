/*
 * Builds a Gson that maps fields such as downloadUrl to download_url and reads and writes Date
 * through ISO8601JsonAdapter; both JSON helpers build a new Gson on each call.
 */
package com.ll100.small_coin.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.lang.reflect.Type
import java.util.Date

object GsonHelper {

    /**
     * Because of pretty printing, toJson3 output is indented and spread over several lines.
     */
    fun gson2(): Gson {
        return GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).registerTypeAdapter(
            Date::class.java,
            ISO8601JsonAdapter()
        ).setPrettyPrinting().create()
    }

    inline fun <reified T> fromJson3(json: String, type: Type): T {
        return gson2().fromJson(json, type)
    }

    inline fun <reified T> toJson3(o: T): String {
        return gson2().toJson(o)
    }
}
