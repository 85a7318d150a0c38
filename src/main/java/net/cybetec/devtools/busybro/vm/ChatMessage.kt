package net.cybetec.devtools.busybro.vm

import net.cybetec.devtools.busybro.actions.ActionCard

/**
 * UI-side representation of a single turn rendered in the chat list.
 *
 * [isStreaming] marks a message whose [text] is still being filled in;
 * [Role.CARD] messages carry an [ActionCard].
 */
data class ChatMessage(
    val id: Long,
    val role: Role,
    val text: String = "",
    val trace: List<String> = emptyList(),
    val isStreaming: Boolean = false,
    val card: ActionCard? = null,
    /** Widget hints attached to this message, matched via [WidgetRef.dedupeKey]. Empty when there are none. */
    val widgets: List<WidgetRef> = emptyList(),
    /** User attachments referenced by server id. */
    val attachments: List<AttachmentRef> = emptyList(),
) {
    enum class Role { USER, ASSISTANT, ERROR, CARD }

    /** A widget hint: the tool name plus its raw arguments. */
    data class WidgetRef(val tool: String, val argsRaw: String) {
        /**
         * Equal tool and arguments give an equal key, so repeated hints collapse to one. For
         * example, tool "search" with args "{}" yields "search#{}".
         */
        val dedupeKey: String get() = "$tool#$argsRaw"
    }

    /** A user attachment: server id and kind. */
    data class AttachmentRef(val id: String, val kind: String)
}
