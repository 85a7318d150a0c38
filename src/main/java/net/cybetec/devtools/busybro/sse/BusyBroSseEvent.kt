package net.cybetec.devtools.busybro.sse

/** Event parsed from the BusyBro SSE stream. */
sealed interface BusyBroSseEvent {

    data class Text(val delta: String) : BusyBroSseEvent
    data class Tool(val label: String) : BusyBroSseEvent
    data class Done(val answer: String, val threadId: String?) : BusyBroSseEvent
    data class Error(val message: String) : BusyBroSseEvent

    data class Widget(
        val tool: String,
        val argsRaw: String,
    ) : BusyBroSseEvent

    data class Artifact(val raw: String) : BusyBroSseEvent

    /** Agent-activity event; [Activity.displayLabel] is the first non-blank of summary, name and kind, trimmed. */
    data class Activity(
        val kind: String?,
        val name: String?,
        val summary: String?,
    ) : BusyBroSseEvent {
        /**
         * Each field is tried only when the earlier ones are null or blank: summary "  ", name "
         * Search " gives "Search". The result is null when all three are null or blank.
         */
        val displayLabel: String?
            get() = listOfNotNull(summary, name, kind)
                .firstOrNull { it.isNotBlank() }
                ?.trim()
    }

    /** Client action carried by the stream. */
    data class ClientAction(val action: ClientActionFrame) : BusyBroSseEvent

    /** Chat chrome frame. */
    data class Context(val chrome: ChatChromeFrame) : BusyBroSseEvent

    /** Raw ICP element payload. */
    data class IcpElement(val raw: String) : BusyBroSseEvent
}
