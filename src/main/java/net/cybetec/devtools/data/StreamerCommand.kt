package net.cybetec.devtools.data

/** The commands [LogStreamer]'s loop consumes, one at a time. */
internal sealed interface StreamerCommand {
    data class Send(val rows: List<EntryRow>) : StreamerCommand
    data class UpdateEntry(val requestId: String, val body: EntryUpdateBody) : StreamerCommand
    data object Flush : StreamerCommand
    data object FlushAll : StreamerCommand
    data class Apply(val limits: PgBatchLimits) : StreamerCommand
    data object Shutdown : StreamerCommand
}
