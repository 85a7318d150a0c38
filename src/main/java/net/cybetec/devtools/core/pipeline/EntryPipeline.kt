package net.cybetec.devtools.core.pipeline

import net.cybetec.devtools.core.capture.CapturedPair

/**
 * Pipeline that takes captured request/response pairs and passes them on.
 */
interface EntryPipeline {
    /** Capture-complete path. */
    fun enqueue(pair: CapturedPair)

    /** Queued path: enqueues the pair under the given request id. */
    fun enqueueEnvelope(pair: CapturedPair, requestId: String)

    /** Lifecycle update of an already enqueued pair. */
    fun update(pair: CapturedPair, requestId: String?)

    /** Drain the newest buffered entry. */
    suspend fun flush()

    /** Drain all buffered entries. */
    suspend fun flushAll()
}
