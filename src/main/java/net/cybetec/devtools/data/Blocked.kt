package net.cybetec.devtools.data

import kotlinx.serialization.Serializable

/**
 * The `blocked` block of a traffic log entry: the action taken and the pattern that matched.
 */
@Serializable
data class Blocked(
    val action: String,
    val matchedPattern: String
)
