package net.cybetec.devtools.data

/** What the owner of an [EntryBatchBuffer] should do after an enqueue. */
enum class EnqueueResult {
    /** A full batch is pending: flush now. */
    FlushNow,

    /** The first entry of an empty buffer: arm the time flush. */
    ArmTimer,

    /** Nothing to do; an armed timer (or none needed) covers it. */
    Buffered,
}
