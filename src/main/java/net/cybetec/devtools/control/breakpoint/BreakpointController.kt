package net.cybetec.devtools.control.breakpoint

import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import net.cybetec.devtools.core.realtime.ControlEvent

/**
 * "Pause an in-flight flow and await resolution" primitive.
 *
 * [pause] suspends on a [CompletableDeferred] until [resolve] completes it or the timeout elapses;
 * on timeout or cancellation the pending entry is removed, so nothing leaks.
 */
class BreakpointController(
    private val events: BreakpointEventsWriter = BreakpointEventsWriter.NoOp,
    private val timeoutMs: Long = 60_000,
    private val onResend: (String) -> Unit = {},
) {
    enum class Kind(val wire: String) { REQUEST("request"), RESPONSE("response") }

    private class Pending(val deferred: CompletableDeferred<BreakpointResolution>, val kind: Kind, val url: String, val rawHttp: String)

    private val lock = Any()
    private val pending = HashMap<String, Pending>()

    /** Number of flows currently suspended at a breakpoint — for tests and diagnostics. */
    fun pendingCount(): Int = synchronized(lock) { pending.size }

    /**
     * Suspend [rawHttp] at a breakpoint of [kind] for [url]/[matchedPattern], until it is resolved
     * or [timeoutMs] elapses (auto-forward original). Returns the resolution —
     * forward-original (null edit), an edited message, or a cancellation.
     */
    suspend fun pause(
        kind: Kind,
        url: String,
        matchedPattern: String,
        rawHttp: String,
    ): BreakpointResolution {
        val requestId = UUID.randomUUID().toString().lowercase()
        val deferred = CompletableDeferred<BreakpointResolution>()
        // Registered before insertPaused so a resolve arriving as soon as the pause is recorded
        // finds the entry.
        synchronized(lock) { pending[requestId] = Pending(deferred, kind, url, rawHttp) }

        events.insertPaused(requestId, kind.wire, rawHttp)

        // Null here means only the timeout elapsed, because the deferred never completes with
        // null.
        val resolution = try {
            withTimeoutOrNull(timeoutMs) { deferred.await() }
        } catch (e: CancellationException) {
            // Cancelled (e.g. the client connection closed): the entry goes and the pause is
            // recorded as dropped, unless a resolve took it first.
            if (synchronized(lock) { pending.remove(requestId) } != null) {
                events.markResumed(requestId, BreakpointResolution(rawHttp = null, abort = true))
            }
            throw e
        }
        if (resolution != null) return resolution

        // Timeout: remove our entry (if still present) so a late resolve() no-ops, record the
        // auto-forward if it was still pending, and return forward-original.
        val stillPending = synchronized(lock) { pending.remove(requestId) }
        // Whichever side removes the entry under the lock records markResumed, so a paused flow is
        // recorded as resumed once.
        if (stillPending != null) {
            events.markResumed(requestId, BreakpointResolution.forwardOriginal)
        } else {
            // A resolve() removed it just before and completes the deferred right after recording;
            // its resolution is the one applied.
            return deferred.await()
        }
        return BreakpointResolution.forwardOriginal
    }

    /** The url and raw HTTP of the request held under [requestId], for Resend; null for a held response. */
    fun heldRequest(requestId: String): Pair<String, String>? =
        synchronized(lock) { pending[requestId]?.takeIf { it.kind == Kind.REQUEST }?.let { it.url to it.rawHttp } }

    /** Resolve a waiting request (called from [onControlEvent] or directly by tests). A resolution
     * arriving after the timeout removed the entry is dropped. */
    fun resolve(requestId: String, rawHttp: String?, abort: Boolean) {
        // Removal under the lock decides the race with the timeout: the loser finds nothing and
        // returns without recording.
        val entry = synchronized(lock) { pending.remove(requestId) } ?: return // already timed out / not pending
        // Abort discards any edited message, so a cancellation never carries an edit.
        val resolution = BreakpointResolution(rawHttp = if (abort) null else rawHttp, abort = abort)
        // Recorded before the paused flow is woken.
        events.markResumed(requestId, resolution)
        entry.deferred.complete(resolution)
    }

    /** Resolve from a decoded breakpoint-continue payload. */
    fun onBreakpointContinue(payload: BreakpointContinuePayload) =
        resolve(payload.requestId, payload.rawHttp, payload.abort)

    /** Dispatch an inbound control event. */
    fun onControlEvent(event: ControlEvent) {
        // Other event types are ignored, so dispatching every inbound event here has no effect for
        // them.
        when (event) {
            is ControlEvent.BreakpointContinue ->
                resolve(requestId = event.requestId, rawHttp = event.rawHttp, abort = event.abort)
            is ControlEvent.ResendRequest -> onResend(event.requestId)
            else -> Unit // not handled here
        }
    }
}
