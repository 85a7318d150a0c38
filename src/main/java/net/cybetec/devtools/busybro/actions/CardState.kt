package net.cybetec.devtools.busybro.actions

/** Lifecycle of an action card; [wire] is the state string the backend and the cache use. */
enum class CardState(val wire: String) {
    PENDING("pending"), APPLYING("applying"), APPLIED("applied"), REJECTED("rejected"), FAILED("failed");

    /** A decided card: no more buttons, and the cache keeps it. */
    val isTerminal: Boolean get() = this == APPLIED || this == REJECTED || this == FAILED

    companion object {
        /** Unknown or empty wire strings read as [PENDING]. */
        fun fromWire(raw: String): CardState = entries.firstOrNull { it.wire == raw.trim().lowercase() } ?: PENDING
    }
}
