package net.cybetec.devtools.busybro.sse

/** Chat chrome hints carried by the context frame. */
data class ChatChromeFrame(
    val suggestedPrompts: List<String>? = null,
    val composerPlaceholder: String? = null,
    val toolsUsedLabel: String? = null,
    val toolsUsedLayout: String? = null,
)
