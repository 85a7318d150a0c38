package net.cybetec.devtools

/** One account of the session ring, as the Settings screen lists it. */
data class AccountUi(
    val userId: String,
    val label: String,
    val active: Boolean,
    val needsReauth: Boolean,
)
