package net.cybetec.devtools.control.block

/** ルール一致結果。 */
data class Blocked(
    val action: String,
    val matchedPattern: String,
)
