package net.cybetec.devtools.busybro.actions

import net.cybetec.devtools.busybro.sessions.LoadedThread
import net.cybetec.devtools.busybro.sse.ClientActionFrame

/** A device action shown in the transcript, waiting for (or showing) the user's decision. */
data class ActionCard(
    val actionId: String,
    val tool: String,
    val kind: String,
    val state: CardState,
    val requiresConfirm: Boolean,
    val title: String?,
    val details: List<Pair<String, String>>?,
    val destructive: Boolean,
    val summary: String?,
    /** The outcome line shown under a decided card. */
    val outcomeLine: String? = null,
    /** Rebuilt from the cache or the server copy rather than a live frame. */
    val restored: Boolean = false,
) {
    companion object {
        fun fromFrame(frame: ClientActionFrame): ActionCard = ActionCard(
            actionId = frame.actionId,
            tool = frame.tool,
            kind = frame.kind,
            state = CardState.PENDING,
            requiresConfirm = frame.requiresConfirm,
            title = frame.title,
            details = frame.details?.map { it.label to it.value },
            destructive = frame.destructive ?: false,
            summary = frame.summary.ifEmpty { null },
        )

        fun fromPersisted(card: LoadedThread.PersistedCard): ActionCard = ActionCard(
            actionId = card.actionId,
            tool = card.tool,
            kind = card.kind,
            state = CardState.fromWire(card.state),
            requiresConfirm = true,
            title = card.title,
            details = card.details,
            destructive = card.destructive,
            summary = card.summary,
            outcomeLine = card.outcomeNote,
            restored = true,
        )
    }
}
