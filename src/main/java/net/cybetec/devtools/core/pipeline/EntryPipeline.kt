package net.cybetec.devtools.core.pipeline

import net.cybetec.devtools.core.capture.CapturedPair

/**
 * Pipeline that takes captured request/response pairs and passes them on.
 */
interface EntryPipeline {
    /** Capture-complete path. */
    fun enqueue(pair: CapturedPair)

    /** Queued path: enqueues the pair under the given tunnel id, which serves as its request id. */
    fun enqueueEnvelope(pair: CapturedPair, tunnelId: String)

    /** Lifecycle update of the pair enqueued under [tunnelId]. */
    fun update(pair: CapturedPair, tunnelId: String)

    /** Drain the newest buffered entry. */
    suspend fun flush()

    /** Drain all buffered entries. */
    suspend fun flushAll()
}
