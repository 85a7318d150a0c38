package net.cybetec.devtools.busybro.sse

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A `client_action_request` SSE frame published by the server's LLM
 * tool dispatcher when the active tool is client-executed
 * (host-installed apps, OS intents).
 */
data class ClientActionFrame(
    val actionId: String,
    val tool: String,
    /** Opaque raw JSON text of `args`; preserved verbatim so a
     * tool-specific payload is never lost to a schema mismatch. */
    val argsRaw: String = "",
    val summary: String = "",
    val deviceUuid: String,
    /** Registry tier (clientExecuted | fileTransfer | onDeviceTool).
     * Empty when the frame carries no tier. */
    val tier: String = "",
    /** Registry kind (hostInstalledApp | riskyIntent | bmFileOp).
     * Empty when the frame carries no kind. */
    val kind: String = "",
    /** Whether the action needs user confirmation; true when the
     * frame does not say. */
    val requiresConfirm: Boolean = true,
    val title: String? = null,
    val details: List<Detail>? = null,
    val destructive: Boolean? = null,
) {
    data class Detail(val label: String, val value: String)

    companion object {
        /** Parse a `client_action_request` JSON object (the `data`
         * payload of an SSE frame, already decoded to a JsonObject)
         * into a [ClientActionFrame]. Returns null when the mandatory
         * spine fields are missing. */
        fun fromJson(obj: JsonObject): ClientActionFrame? {
            // The three spine fields are checked first. If any one is missing, the whole frame is
            // rejected with null.
            val actionId = obj.stringOrNull("action_id") ?: return null
            val tool = obj.stringOrNull("tool") ?: return null
            val deviceUuid = obj.stringOrNull("device_uuid") ?: return null
            val detailsArr = obj["details"] as? JsonArray
            // A malformed entry (not an object, or lacking label or value) is dropped rather than
            // failing the frame. A non-array `details` gives null, while an array of only
            // malformed entries gives an empty list.
            val details = detailsArr?.mapNotNull {
                val o = it as? JsonObject ?: return@mapNotNull null
                val label = o.stringOrNull("label") ?: return@mapNotNull null
                val value = o.stringOrNull("value") ?: return@mapNotNull null
                Detail(label, value)
            }
            // Hand the executor the arguments as raw JSON so one
            // redeemed token can carry any tool's args. A primitive or
            // missing `args` collapses to "" rather than throwing.
            val argsEl: JsonElement? = obj["args"]
            val argsRaw = when {
                argsEl == null -> ""
                // Objects and arrays are re-serialized as JSON text, e.g. {"n":1} becomes the
                // string {"n":1}. A string or number `args` becomes "".
                argsEl is JsonObject || argsEl.isJsonArray() -> argsEl.toString()
                else -> ""
            }
            return ClientActionFrame(
                actionId = actionId,
                tool = tool,
                argsRaw = argsRaw,
                summary = obj.stringOrNull("summary") ?: "",
                deviceUuid = deviceUuid,
                tier = obj.stringOrNull("tier") ?: "",
                kind = obj.stringOrNull("kind") ?: "",
                requiresConfirm = obj.boolOrNull("requires_confirm") ?: true,
                title = obj.stringOrNull("title"),
                details = details,
                destructive = obj.boolOrNull("destructive"),
            )
        }
    }
}
