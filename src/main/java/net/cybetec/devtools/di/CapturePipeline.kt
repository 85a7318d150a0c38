package net.cybetec.devtools.di

import java.util.UUID
import net.cybetec.devtools.capture.CaptureSessionStore
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.core.pipeline.EntryPipeline
import net.cybetec.devtools.ui.traffic.model.Request

/**
 * Capture pipeline that DECORATES an [EntryPipeline]: every call is passed to
 * [delegate] unchanged and the entry is additionally recorded into the
 * [CaptureSessionStore].
 *
 * An entry without a `requestId` gets one random id, used by both the delegate and the session
 * store, so the feed row and the backend row share it.
 */
class CapturePipeline(
    private val delegate: EntryPipeline,
    private val store: CaptureSessionStore,
) : EntryPipeline {

    override fun enqueue(pair: CapturedPair) {
        val id = pair.requestId
            ?: UUID.randomUUID().toString()
        // The delegate runs first, so if it throws the entry is not recorded in the session store.
        delegate.enqueue(pair.copy(requestId = id))
        store.record(Request.from(pair, id))
    }

    override fun enqueueEnvelope(pair: CapturedPair, requestId: String) {
        delegate.enqueueEnvelope(pair, requestId)
        store.record(Request.from(pair, requestId))
    }

    override fun update(pair: CapturedPair, requestId: String) {
        delegate.update(pair, requestId)
        // fold merges into the record stored under requestId.
        store.fold(requestId, Request.from(pair, requestId))
    }

    /**
     * Flushing only drains the delegate; the session store is untouched.
     */
    override suspend fun flush() = delegate.flush()

    override suspend fun flushAll() = delegate.flushAll()

    /** Resets the app-wide capture session store. */
    fun resetSession() = store.resetSession()
}
