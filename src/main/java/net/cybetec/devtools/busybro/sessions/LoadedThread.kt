/*
 * Decodes a saved conversation thread from a JSON object into immutable data classes: the thread,
 * its turns with widget and attachment references, and its persisted action cards. fromJson walks
 * the "turns" and "cards" arrays and drops any entry that is not an object or lacks its required
 * key. Absent optional strings become empty text or null. Attachment lists go through
 * decodeAttachmentRefs, which is public and can also be called on its own. Nothing is cached or
 * shared between calls.
 */
package net.cybetec.devtools.busybro.sessions

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.cybetec.devtools.busybro.sse.stringOrNull

data class LoadedThread(
    val threadId: String,
    val title: String? = null,
    val turns: List<Turn> = emptyList(),
    val cards: List<PersistedCard> = emptyList(),
) {

    data class Turn(
        val role: String,
        val text: String,
        val widgets: List<WidgetRef> = emptyList(),
        val attachments: List<AttachmentRefRow> = emptyList(),
    )

    data class AttachmentRefRow(val id: String, val kind: String)

    data class WidgetRef(val tool: String, val argsRaw: String)

    data class PersistedCard(
        val actionId: String,
        val tool: String = "",
        val kind: String = "",
        val state: String = "",
        val title: String? = null,
        val details: List<Pair<String, String>>? = null,
        val destructive: Boolean = false,
        val summary: String? = null,
        val outcomeNote: String? = null,
        val createdAt: String? = null,
    )

    companion object {
        fun fromJson(obj: JsonObject): LoadedThread? {
            // When stringOrNull yields null for thread_id, the whole thread is rejected; every
            // other key only falls back to a default.
            val threadId = obj.stringOrNull("thread_id") ?: return null

            val turns = (obj["turns"] as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // A turn without a role is dropped entirely, while missing text just becomes an
                // empty string.
                val role = o.stringOrNull("role") ?: return@mapNotNull null
                val text = o.stringOrNull("text").orEmpty()
                val widgets = (o["widgets"] as? JsonArray)?.mapNotNull { w ->
                    val wo = w as? JsonObject ?: return@mapNotNull null
                    // argsRaw keeps the args element as serialized JSON text via toString, so
                    // {"q":1} stays the string {"q":1}; without args it is empty.
                    WidgetRef(
                        tool = wo.stringOrNull("tool") ?: return@mapNotNull null,
                        argsRaw = wo["args"]?.toString().orEmpty(),
                    )
                }.orEmpty()
                val attachments = decodeAttachmentRefs(o["attachments"])
                Turn(role = role, text = text, widgets = widgets, attachments = attachments)
            }.orEmpty()

            val cards = (obj["cards"] as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val actionId = o.stringOrNull("action_id") ?: return@mapNotNull null
                PersistedCard(
                    actionId = actionId,
                    tool = o.stringOrNull("tool").orEmpty(),
                    kind = o.stringOrNull("kind").orEmpty(),
                    state = o.stringOrNull("state").orEmpty(),
                    title = o.stringOrNull("title"),
                    details = (o["details"] as? JsonArray)?.mapNotNull { d ->
                        val dobj = d as? JsonObject ?: return@mapNotNull null
                        val label = dobj.stringOrNull("label") ?: return@mapNotNull null
                        val value = dobj.stringOrNull("value") ?: return@mapNotNull null
                        label to value
                    },
                    destructive = (o["destructive"] as? JsonPrimitive)?.content == "true",
                    summary = o.stringOrNull("summary"),
                    outcomeNote = o.stringOrNull("outcome_note"),
                    createdAt = o.stringOrNull("created_at"),
                )
            }.orEmpty()

            return LoadedThread(
                threadId = threadId,
                title = obj.stringOrNull("title"),
                turns = turns,
                cards = cards,
            )
        }

        /** Skips blank and duplicate ids; unknown or missing kinds fall back to "file". */
        fun decodeAttachmentRefs(el: JsonElement?): List<AttachmentRefRow> {
            val arr = el as? JsonArray ?: return emptyList()
            val out = ArrayList<AttachmentRefRow>()
            val seen = LinkedHashSet<String>()
            for (item in arr) {
                val o = item as? JsonObject ?: continue
                // Ids are trimmed before the blank check and the duplicate check, so " a " and "a"
                // count as the same id.
                val id = o.stringOrNull("id")?.trim()?.takeIf { it.isNotEmpty() } ?: continue
                // add returns false for an id already seen, so the first occurrence wins and input
                // order is kept.
                if (!seen.add(id)) continue
                val kind = o.stringOrNull("kind")
                val validKind = kind in setOf("image", "document", "video", "file")
                // kind!! cannot fail because null is not in the set; for example "audio" or a
                // missing kind becomes "file".
                out.add(AttachmentRefRow(id = id, kind = if (validKind) kind!! else "file"))
            }
            return out
        }
    }
}
