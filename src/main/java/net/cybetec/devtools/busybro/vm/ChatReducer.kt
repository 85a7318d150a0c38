package net.cybetec.devtools.busybro.vm

import kotlin.Pair
import net.cybetec.devtools.busybro.actions.ActionCard
import net.cybetec.devtools.busybro.actions.LocalActionDecision
import net.cybetec.devtools.busybro.chrome.ChatChrome
import net.cybetec.devtools.busybro.sse.BusyBroSseEvent

// Pure reduction of the chat pane: SSE events in, a new pane state out.
//
// Streaming state is keyed by the assistant message row: each reaction
// resolves the row at the moment it runs (reverse scan by streaming state /
// card id) instead of keeping a stored message id.
object ChatReducer {

    data class State(
        val messages: List<ChatMessage> = emptyList(),
        val chrome: ChatChrome = ChatChrome(),
        // The thread id taken from the Done frame.
        val threadId: String? = null,
        // Whether a Done frame was seen.
        val sawDone: Boolean = false,
        val nextId: Long = 1,
        // This device's id, passed to LocalActionDecision.admits for client
        // actions.
        val ownDeviceUuid: String = "",
    )

    fun apply(state: State, event: BusyBroSseEvent): State = when (event) {
        is BusyBroSseEvent.Context ->
            state.copy(chrome = state.chrome.applying(event.chrome))

        is BusyBroSseEvent.Text ->
            withStreamingAssistant(state) { it.copy(text = it.text + event.delta) }

        is BusyBroSseEvent.Tool -> appendTrace(state, event.label)
        is BusyBroSseEvent.Activity ->
            event.displayLabel?.let { appendTrace(state, it) } ?: state

        // Artifacts are not rendered in the pane.
        is BusyBroSseEvent.Artifact -> state

        is BusyBroSseEvent.Widget -> withStreamingAssistant(state) { turn ->
            val ref = ChatMessage.WidgetRef(event.tool, event.argsRaw)
            // Duplicates are checked only within this turn's widgets, so the same widget can
            // appear again in a later turn.
            if (turn.widgets.any { it.dedupeKey == ref.dedupeKey }) turn
            else turn.copy(widgets = turn.widgets + ref)
        }

        is BusyBroSseEvent.ClientAction -> {
            val action = event.action
            // Admission is checked before the duplicate scan, and the scan covers every row, not
            // just the current turn.
            when {
                // Actions not admitted for this device are ignored.
                !LocalActionDecision.admits(action, state.ownDeviceUuid) -> state
                // A card with this actionId already exists → drop the dup.
                state.messages.any { it.card?.actionId == action.actionId } -> state
                else -> state.copy(
                    messages = state.messages + ChatMessage(
                        id = state.nextId,
                        role = ChatMessage.Role.CARD,
                        card = ActionCard.fromFrame(action),
                    ),
                    nextId = state.nextId + 1,
                )
            }
        }

        is BusyBroSseEvent.IcpElement -> state // not handled here

        is BusyBroSseEvent.Done -> {
            // With no open assistant row, this appends a new row and closes it at once, so a Done
            // without any streamed text still leaves one non-streaming assistant row, which is
            // empty if the answer is empty.
            withStreamingAssistant(state) { turn ->
                turn.copy(
                    // A non-empty answer overwrites; an empty one keeps
                    // whatever text streamed.
                    text = if (event.answer.isNotEmpty()) event.answer else turn.text,
                    isStreaming = false,
                )
            }.copy(
                threadId = event.threadId ?: state.threadId,
                sawDone = true,
            )
        }

        is BusyBroSseEvent.Error -> applyError(state, event.message)
    }

    // If the in-flight assistant row is EMPTY it is replaced in place by an
    // ERROR row; otherwise that row stops streaming and the error is appended
    // as its own ERROR row.
    fun applyError(state: State, message: String): State {
        val turnIndex = state.messages.indexOfLast {
            it.role == ChatMessage.Role.ASSISTANT && it.isStreaming
        }
        // The replaced row keeps its id, so nextId is not advanced on this path.
        if (turnIndex >= 0 && state.messages[turnIndex].text.isEmpty()) {
            val updated = state.messages.toMutableList()
            updated[turnIndex] = updated[turnIndex].copy(
                role = ChatMessage.Role.ERROR,
                text = message,
                isStreaming = false,
            )
            return state.copy(messages = updated)
        }
        // A row that already has text keeps it and only stops streaming, so partial output stays
        // visible above the error.
        val withStreamingStopped = if (turnIndex >= 0) {
            val updated = state.messages.toMutableList()
            updated[turnIndex] = updated[turnIndex].copy(isStreaming = false)
            updated
        } else state.messages
        return state.copy(
            messages = withStreamingStopped + ChatMessage(
                id = state.nextId,
                role = ChatMessage.Role.ERROR,
                text = message,
            ),
            nextId = state.nextId + 1,
        )
    }

    /** Transform the last action card with this actionId; no-op if absent. */
    fun updateCard(
        state: State,
        actionId: String,
        transform: (ActionCard) -> ActionCard,
    ): State {
        val index = state.messages.indexOfLast { it.card?.actionId == actionId }
        if (index < 0) return state
        val updated = state.messages.toMutableList()
        // The match above requires a non-null card, so this fallback only satisfies the type
        // checker.
        val card = updated[index].card ?: return state
        updated[index] = updated[index].copy(card = transform(card))
        return state.copy(messages = updated)
    }

    // Drops every assistant row that is empty AND still streaming (a
    // zero-token remnant); every surviving row gets isStreaming forced false.
    fun dropStreamingRemnant(state: State): State {
        // Filtering happens before the map, so an empty row is judged while it is still marked
        // streaming. Rows of any role are then forced to stop streaming.
        val kept = state.messages.filterNot {
            it.role == ChatMessage.Role.ASSISTANT && it.isStreaming && it.text.isEmpty()
        }
        return state.copy(
            messages = kept.map { m ->
                if (m.isStreaming) m.copy(isStreaming = false) else m
            }
        )
    }

    /**
     * The finalized user/assistant turns in on-screen order as (role, text)
     * pairs. Empty rows, other roles and the live streaming assistant row are
     * excluded.
     */
    fun historyTurns(state: State): List<Pair<String, String>> =
        state.messages.mapNotNull { m ->
            when {
                // Rows in other roles, such as ERROR and CARD, fall to null, so errors never enter
                // the history.
                m.role == ChatMessage.Role.USER && m.text.isNotEmpty() -> "user" to m.text
                m.role == ChatMessage.Role.ASSISTANT && m.text.isNotEmpty() && !m.isStreaming ->
                    "assistant" to m.text
                else -> null
            }
        }

    /**
     * Only back-to-back repeats are collapsed: labels A, A, B, A give the trace [A, B, A].
     */
    private fun appendTrace(state: State, label: String): State =
        withStreamingAssistant(state) { turn ->
            if (turn.trace.lastOrNull() == label) turn
            else turn.copy(trace = turn.trace + label)
        }

    // The reverse-scan combinator: apply [transform] to the LAST streaming
    // assistant row. If none is open, a fresh STREAMING empty assistant row is
    // appended and the transform applies to it, so events are never dropped.
    private fun withStreamingAssistant(
        state: State,
        transform: (ChatMessage) -> ChatMessage,
    ): State {
        val index = state.messages.indexOfLast {
            it.role == ChatMessage.Role.ASSISTANT && it.isStreaming
        }
        // Events that arrive after Done find no streaming row and open a new turn rather than
        // changing the closed one.
        if (index >= 0) {
            val updated = state.messages.toMutableList()
            updated[index] = transform(updated[index])
            return state.copy(messages = updated)
        }
        val opened = transform(
            ChatMessage(
                id = state.nextId,
                role = ChatMessage.Role.ASSISTANT,
                isStreaming = true,
            )
        )
        // nextId advances only when a row is appended, so ids stay unique as long as rows are
        // added only through this reducer.
        return state.copy(messages = state.messages + opened, nextId = state.nextId + 1)
    }
}
