/*
 * Gson adapter for enums that resolves a JSON string in order. It first checks an explicit
 * string-to-constant map, then an optional Deserializer, and last hands the string to plain Gson.
 * Serialization writes the constant's toString.
 */
package com.ll100.leaf.utils

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.HashMap

class GsonEnumTypeAdapter<E: Enum<E>>(
  private val deserializer: Deserializer<E>? = null,
  private val gsonEnumMap: HashMap<String, E> = HashMap<String, E>()
) : JsonSerializer<E>, JsonDeserializer<E> {

  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): E {

    // An empty map is skipped. A key not in the map falls through to the later steps instead of
    // failing.
    if (gsonEnumMap.isNotEmpty()) {
      val founded = gsonEnumMap[json.asString]
      if (founded != null) {
        return founded
      }
    }

    if (deserializer != null) {
      // If the first lookup yields null, a second lookup uses the Deserializer's own toString as
      // the key, and the result is cast to E.
      return (deserializer.deserialize(json.asString) ?: deserializer.deserialize(deserializer.toString())) as E
    }

    // Reached only with no map hit and no deserializer. The raw string is parsed as JSON text by a
    // fresh Gson instance for typeOfT.
    return Gson().fromJson(json.asString, typeOfT)
  }

  override fun serialize(src: E?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    // A null src is written as the string "null".
    return JsonPrimitive(src.toString())
  }
}
