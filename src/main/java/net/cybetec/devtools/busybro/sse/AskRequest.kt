package net.cybetec.devtools.busybro.sse

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class AskRequest(
    val question: String,
    val context: String = "",
    val history: List<Turn> = emptyList(),
    val threadId: String? = null,
    val persist: Boolean = true,
    val surface: String = DEFAULT_SURFACE,
    val deviceUuid: String? = null,
    /** Whether this client can render interactive widgets; when true the
     *  request carries `client_caps.widgets = true`. */
    val widgetsCapable: Boolean = false,
    /**
     * Tokens this client can render inline. Sent as `icp_caps` only when
     * non-empty; an empty list means no inline tokens are supported.
     */
    val icpCaps: List<String> = emptyList(),
    /** Acknowledges a prior element: sent as `element_ack` with the
     *  `element_id` and the picked `option_id`. */
    val elementAck: ElementAck? = null,
    /** Per-turn attachment references, sent as `attachments` with each
     *  ref's `id` and `kind`. Empty list = no attachments. */
    val attachments: List<AttachmentRef> = emptyList(),
) {
    data class Turn(val role: String, val content: String)
    data class ElementAck(val elementId: String, val optionId: String)
    data class AttachmentRef(val id: String, val kind: String)

    /**
     * Empty lists, a false widgetsCapable and null options leave their keys out entirely rather
     * than sending an empty array, false or null. Question, context, persist and surface are
     * always present, even at their defaults.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("question", question)
        put("context", context)
        if (history.isNotEmpty()) {
            putJsonArray("history") {
                history.forEach { turn ->
                    add(buildJsonObject {
                        put("role", turn.role)
                        put("content", turn.content)
                    })
                }
            }
        }
        /**
         * Only null drops the key, so an empty or blank thread id is still sent.
         */
        if (threadId != null) put("thread_id", threadId)
        put("persist", persist)
        put("surface", surface)
        /**
         * Unlike thread_id, this key is also left out when the value is empty or whitespace-only.
         */
        if (!deviceUuid.isNullOrBlank()) put("device_uuid", deviceUuid)
        if (widgetsCapable) {
            put("client_caps", buildJsonObject { put("widgets", true) })
        }
        if (icpCaps.isNotEmpty()) {
            putJsonArray("icp_caps") { icpCaps.forEach { add(JsonPrimitive(it)) } }
        }
        if (elementAck != null) {
            put("element_ack", buildJsonObject {
                put("element_id", elementAck.elementId)
                put("option_id", elementAck.optionId)
            })
        }
        if (attachments.isNotEmpty()) {
            putJsonArray("attachments") {
                attachments.forEach { ref ->
                    add(buildJsonObject {
                        put("id", ref.id)
                        put("kind", ref.kind)
                    })
                }
            }
        }
    }

    companion object {
        const val DEFAULT_SURFACE = "android"
    }
}
