package net.cybetec.devtools.busybro.chrome

import java.util.Locale
import net.cybetec.devtools.busybro.sse.ChatChromeFrame

/**
 * Server-driven chat chrome. Each `chrome` frame is applied via [applying], which builds a new
 * object from the frame's valid fields and keeps the current value for the rest. String fields
 * are plain-substitution templates.
 */
data class ChatChrome(
    val composerPlaceholder: String = DEFAULT_PLACEHOLDER,
    val toolsUsedLabel: String = DEFAULT_TOOLS_LABEL,
    val toolsUsedLayout: String = LAYOUT_PILL,
    /** Suggestion prompts supplied by the server. Empty until a frame carries some. */
    val serverPrompts: List<String> = emptyList(),
) {
    /**
     * Applies a frame. A placeholder or label that is missing or blank, a layout that is missing
     * or unknown, and a missing or empty prompt list keep the current value.
     */
    fun applying(frame: ChatChromeFrame): ChatChrome = ChatChrome(
        composerPlaceholder = frame.composerPlaceholder?.trim()?.takeIf { it.isNotEmpty() }
            ?: composerPlaceholder,
        toolsUsedLabel = frame.toolsUsedLabel?.trim()?.takeIf { it.isNotEmpty() }
            ?: toolsUsedLabel,
        toolsUsedLayout = frame.toolsUsedLayout?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it == LAYOUT_PILL || it == LAYOUT_INLINE }
            ?: toolsUsedLayout,
        serverPrompts = frame.suggestedPrompts?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }?.take(MAX_SERVER_PROMPTS) ?: serverPrompts,
    )

    /** Render the tools-used label for [count], selecting the plural noun by count. */
    fun formatToolsUsed(count: Int): String {
        // Only exactly 1 takes the singular, so 0 reads "tools". With the default label, 3 gives
        // "Used 3 tools".
        val noun = if (count == 1) "tool" else "tools"
        // Both placeholder styles are filled. The {n}/{noun} pair is replaced before %d/%s.
        return toolsUsedLabel
            .replace("{n}", count.toString())
            .replace("{noun}", noun)
            // %d / %s placeholders are substituted as well.
            .replace("%d", count.toString())
            .replace("%s", noun)
    }

    companion object {
        const val DEFAULT_PLACEHOLDER = "Message BusyBro"
        const val DEFAULT_TOOLS_LABEL = "Used {n} {noun}"
        /**
         * Only these two layouts are accepted by applying. A frame with any other value keeps the
         * current layout.
         */
        const val LAYOUT_PILL = "pill"
        const val LAYOUT_INLINE = "inline"
        /** Cap on server prompts taken from a frame. */
        const val MAX_SERVER_PROMPTS = 6
    }
}
