/*
 * Parses a folder record from a JSON object, requiring only a string id and defaulting the other
 * fields.
 */
package net.cybetec.devtools.busybro.sessions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import net.cybetec.devtools.busybro.sse.stringOrNull

/**
 * Metadata-only session folder.
 */
data class SessionFolder(
    val id: String,
    val name: String,
    val position: Int = 0,
    val threadCount: Int = 0,
) {
    companion object {
        fun fromJson(obj: JsonObject): SessionFolder? {
            // Without an id the whole entry yields null rather than a partial folder.
            val id = obj.stringOrNull("id") ?: return null
            // A missing name becomes empty; a missing or non-integer position or thread_count
            // becomes 0, so position 2.5 gives 0.
            return SessionFolder(
                id = id,
                name = obj.stringOrNull("name").orEmpty(),
                position = (obj["position"] as? JsonPrimitive)?.intOrNull ?: 0,
                threadCount = (obj["thread_count"] as? JsonPrimitive)?.intOrNull ?: 0,
            )
        }
    }
}
