package net.cybetec.devtools.notify

/** Maps a push's `command` to its [SilentPushAction]. */
object SilentPushRouting {
    /** A missing or unknown command gives [SilentPushAction.None]. */
    fun classify(command: String?): SilentPushAction =
        SilentPushAction.entries.firstOrNull { it.command != null && it.command == command } ?: SilentPushAction.None
}
