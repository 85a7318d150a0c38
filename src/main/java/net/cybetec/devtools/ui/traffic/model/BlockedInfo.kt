package net.cybetec.devtools.ui.traffic.model

/**
 * Blocking action and the pattern that matched.
 */
data class BlockedInfo(
    val action: String,
    val matchedPattern: String
)
