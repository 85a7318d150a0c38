/*
 * Lenient readers over kotlinx.serialization JSON trees that return null or false instead of
 * throwing when a key is absent or a value has the wrong shape. Each helper stands alone, with no
 * shared state.
 */
package net.cybetec.devtools.busybro.sse

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Only string primitives count, so a number or boolean under the key gives null rather than its
 * text.
 */
fun JsonObject.stringOrNull(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

fun JsonObject.boolOrNull(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

/** String entries of the array under [key]; non-string entries are skipped, null if the value is not an array. */
fun JsonObject.stringListOrNull(key: String): List<String>? =
    try {
        // The jsonArray accessor throws on a non-array value, and the catch turns that into null.
        this[key]?.jsonArray?.mapNotNull { element ->
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        }
    } catch (e: Exception) {
        null
    }

internal fun JsonElement.isJsonArray(): Boolean =
    try {
        // The value is read only to trigger the type check and is then discarded.
        jsonArray
        true
    } catch (e: Exception) {
        false
    }

fun JsonElement.asObjectOrNull(): JsonObject? =
    try {
        jsonObject
    } catch (e: Exception) {
        null
    }

fun JsonElement.asStringOrNull(): String? =
    try {
        // Objects and arrays throw at jsonPrimitive and become null.
        jsonPrimitive.takeIf { it.isString }?.content
    } catch (e: Exception) {
        null
    }
