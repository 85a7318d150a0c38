package net.cybetec.devtools.busybro.sessions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import net.cybetec.devtools.busybro.sse.stringOrNull

/**
 * Metadata-only session summary. See [fromJson] for tolerant parsing.
 *
 * Timestamps are kept as the raw wire strings.
 */
data class SessionSummary(
    val threadId: String,
    val title: String? = null,
    val updatedAt: String? = null,
    val lastActiveAt: String? = null,
    val turns: Int = 0,
    val clientSurface: String? = null,
    val surface: String? = null,
    val folderId: String? = null,
    val createdAt: String? = null,
) {
    companion object {
        /** Build from a response item, or null when it lacks a thread_id. */
        fun fromJson(obj: JsonObject): SessionSummary? {
            // thread_id is the only required field; without it the item yields null so callers can
            // skip it.
            val id = obj.stringOrNull("thread_id") ?: return null
            // Other text fields stay null when stringOrNull finds nothing. Only turns gets a
            // default: 0 when absent, non-primitive or not an Int, e.g. "turns": "3.5" gives 0.
            return SessionSummary(
                threadId = id,
                title = obj.stringOrNull("title"),
                updatedAt = obj.stringOrNull("updated_at"),
                lastActiveAt = obj.stringOrNull("last_active_at"),
                turns = (obj["turns"] as? JsonPrimitive)?.intOrNull ?: 0,
                clientSurface = obj.stringOrNull("client_surface"),
                surface = obj.stringOrNull("surface"),
                folderId = obj.stringOrNull("folder_id"),
                createdAt = obj.stringOrNull("created_at"),
            )
        }
    }
}
