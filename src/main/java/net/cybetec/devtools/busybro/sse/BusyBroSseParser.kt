/*
 * Parses a server-sent event stream one line at a time, buffering the event name and data lines
 * until a blank line or finish() turns them into one typed BusyBroSseEvent. The two pending fields
 * are the only state, and every flush clears both. Most event names expect their data to be a JSON
 * object. Frames whose JSON fails to parse or lacks required fields become null, as do unknown
 * event names.
 */
package net.cybetec.devtools.busybro.sse

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Incremental parser that turns server-sent event lines into frames. */
class BusyBroSseParser {
    private var pendingEvent: String = ""
    private val pendingData: MutableList<String> = mutableListOf()

    /**
     * A trailing carriage return is stripped so CRLF streams parse the same way. Only a blank line
     * returns a frame, and every other line returns null.
     */
    fun consume(rawLine: String): BusyBroSseEvent? {
        val line = rawLine.removeSuffix("\r")
        return when {
            line.isEmpty() -> flushFrame()
            // Lines starting with a colon are SSE comments and are skipped.
            line.startsWith(":") -> null
            else -> {
                val colon = line.indexOf(':')
                val field: String
                var value: String

                // A line without a colon is a field with an empty value, so a bare "data" adds an
                // empty data line.
                if (colon < 0) {
                    field = line
                    value = ""
                } else {
                    field = line.substring(0, colon)
                    var raw = line.substring(colon + 1)
                    // Only one leading space is dropped, so "data:  x" yields " x".
                    if (raw.startsWith(" ")) raw = raw.substring(1)
                    value = raw
                }

                // Other fields, such as id or retry, are ignored.
                when (field) {
                    "event" -> pendingEvent = value
                    "data" -> pendingData.add(value)
                }
                null
            }
        }
    }

    /**
     * Emits a frame left unterminated at end of stream. It returns null when nothing is buffered.
     */
    fun finish(): BusyBroSseEvent? = flushFrame()

    private fun flushFrame(): BusyBroSseEvent? {
        val event = pendingEvent
        // Multiple data lines are joined with newlines, as in the SSE format.
        val data = pendingData.joinToString("\n")
        // Data without an event name still clears the buffer, but the empty name falls to the else
        // branch and yields null.
        val hasFrame = pendingEvent.isNotEmpty() || pendingData.isNotEmpty()
        pendingEvent = ""
        pendingData.clear()
        if (!hasFrame) return null

        return when (event) {
            "text" -> decodeObject(data)?.stringOrNull("delta")?.let { BusyBroSseEvent.Text(it) }
            "tool" -> decodeObject(data)?.stringOrNull("label")?.let { BusyBroSseEvent.Tool(it) }
            "done" -> decodeObject(data)?.let {
                val answer = it.stringOrNull("answer") ?: return@let null
                val threadId = it["thread_id"]?.takeUnless { elem -> elem is JsonNull }?.asStringOrNull()
                BusyBroSseEvent.Done(answer, threadId)
            }
            "icp_element" -> BusyBroSseEvent.IcpElement(data)
            "artifact" -> BusyBroSseEvent.Artifact(data)
            "client_action" -> decodeObject(data)?.let { obj ->
                ClientActionFrame.fromJson(obj)?.let { BusyBroSseEvent.ClientAction(it) }
            }
            "widget" -> decodeObject(data)?.let {
                // A missing or blank tool drops the whole frame.
                val tool = it.stringOrNull("tool").orEmpty().ifBlank { return@let null }
                // args is passed on as raw JSON text, or as an empty string when absent.
                BusyBroSseEvent.Widget(tool, it["args"]?.toString() ?: "")
            }
            "activity" -> decodeObject(data)?.let {
                BusyBroSseEvent.Activity(
                    kind = it.stringOrNull("kind"),
                    name = it.stringOrNull("name"),
                    summary = it.stringOrNull("summary"),
                )
            }
            "error" -> {
                val obj = decodeObject(data)
                // Always yields an Error, falling back to "Unknown error" when the data is not an
                // object or has no message.
                BusyBroSseEvent.Error(obj?.stringOrNull("message") ?: "Unknown error")
            }
            "context" -> decodeObject(data)?.let {
                BusyBroSseEvent.Context(
                    ChatChromeFrame(
                        suggestedPrompts = it.stringListOrNull("suggestedPrompts"),
                        composerPlaceholder = it.stringOrNull("composerPlaceholder"),
                        toolsUsedLabel = it.stringOrNull("toolsUsedLabel"),
                        toolsUsedLayout = it.stringOrNull("toolsUsedLayout"),
                    ),
                )
            }
            else -> null
        }
    }

    private companion object {
        /** Parses text as a JSON object, or returns null if it isn't one. */
        fun decodeObject(text: String): JsonObject? =
            try {
                // jsonObject throws for valid non-object JSON such as an array, and that exception
                // is caught as well.
                json.parseToJsonElement(text).jsonObject
            } catch (_: Exception) {
                null
            }

        private val json = Json { ignoreUnknownKeys = true }
    }
}
