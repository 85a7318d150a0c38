package net.cybetec.devtools.editors

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Both JSON null and an empty string map to null.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? = if (this is JsonNull) null else content.takeIf { it.isNotEmpty() }
private fun JsonPrimitive.booleanOrNullSafe(): Boolean? =
    if (this is JsonNull) null else content.toBooleanStrictOrNull()
