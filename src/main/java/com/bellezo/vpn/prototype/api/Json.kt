package com.bellezo.vpn.prototype.api

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JSON text ⇄ plain values (Map / List / String / Number / Boolean / null), over the platform's
 * org.json.
 */
object Json {
    /** Parses one JSON value; throws [JSONException] on text that is not JSON. */
    fun parse(text: String): Any? {
        val tokener = JSONTokener(text)
        val value = tokener.nextValue()
        // org.json reads an unquoted word as a string and stops after the first value: refuse both.
        if (value is String && !text.trimStart().startsWith("\"")) throw JSONException("not JSON")
        if (tokener.nextClean() != '\u0000') throw JSONException("trailing text")
        return plain(value)
    }

    /** A JSON object, nested maps and lists included. */
    fun stringify(value: Map<*, *>): String = JSONObject(value).toString()

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

/** The string (or number, as text) under [key]; null when absent or of another kind. */
fun Map<*, *>.str(key: String): String? = when (val v = this[key]) {
    is String -> v
    is Number, is Boolean -> v.toString()
    else -> null
}

fun Map<*, *>.intOrNull(key: String): Int? = (this[key] as? Number)?.toInt()

fun Map<*, *>.list(key: String): List<Any?>? = this[key] as? List<*>

@JvmName("strOf")
fun str(map: Map<*, *>, key: String): String? = map.str(key)

@JvmName("intOrNullOf")
fun intOrNull(map: Map<*, *>, key: String): Int? = map.intOrNull(key)

@JvmName("listOf")
fun list(map: Map<*, *>, key: String): List<Any?>? = map.list(key)

/** A map with string keys, as the core layer reads subscriptions. */
fun toStringAnyMap(map: Map<*, *>): Map<String, Any?> =
    map.entries.associate { (k, v) -> k.toString() to v }
