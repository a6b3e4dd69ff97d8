package com.quasaro.dispatch.internal

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

/**
 * JSON for the wire, on Gson; whole numbers are read back as Long, so 300 stays 300.
 */
internal object JsonUtils {
    private val gson: Gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()
    private val mapType = object : TypeToken<Map<String, Any>>() {}.type

    fun fromJson(text: String): Map<String, Any>? = gson.fromJson(text, mapType)

    fun toJson(value: Any?): String = gson.toJson(value)

    fun toMap(config: Any): Map<String, Any?> = gson.fromJson(gson.toJsonTree(config), mapType)

    /**
     * Drops null values from maps and lists at every depth.
     */
    fun cleanNulls(map: Map<String, Any?>): Map<String, Any?> =
        map.filterValues { it != null }.mapValues { cleanValue(it.value) }

    private fun cleanValue(value: Any?): Any? = when (value) {
        is Map<*, *> -> cleanNulls(value.mapKeys { it.key.toString() })
        is List<*> -> value.filterNotNull().map { cleanValue(it) }
        else -> value
    }
}
