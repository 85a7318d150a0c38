package net.cybetec.devtools.realtime.recovery

/**
 * Quiet-period gate for control-channel status lines.
 *
 * Forced lines and lines for any non-SUBSCRIBED state are always emitted. A plain refresh while
 * already SUBSCRIBED is emitted at most once per [intervalMs] and skipped otherwise.
 *
 * Pure state; the caller owns concurrency. The clock is supplied by the caller (`nowMs`).
 */
class ControlChannelEmitThrottle(private val intervalMs: Long = REFRESH_INTERVAL_MS) {

    var lastSubscribedEmitAtMs: Long? = null
        private set

    /**
     * Decide (and record) whether a status line is emitted now.
     *
     * @param force always emitted; resets the refresh clock when SUBSCRIBED so the interval
     *              anchors on the last emitted line.
     * @param state connection state the line describes. Only `SUBSCRIBED` refreshes are throttled;
     *              every non-green state is emitted regardless of [force].
     */
    fun shouldEmit(nowMs: Long, state: ControlChannelHealth.State, force: Boolean): Boolean {
        val green = state == ControlChannelHealth.State.SUBSCRIBED
        return when {
            force -> {
                // A forced line for a non-SUBSCRIBED state leaves the refresh clock untouched.
                if (green) lastSubscribedEmitAtMs = nowMs
                true
            }
            // This does not reset the clock. After a failure and resubscribe, a plain refresh can
            // still be held back by the earlier emit.
            !green -> true
            else -> {
                val last = lastSubscribedEmitAtMs
                // With 600_000 ms, emits at 0 and 600_000 pass and 599_999 is skipped. The first
                // refresh (no prior emit) always passes.
                if (last != null && nowMs - last < intervalMs) {
                    false
                } else {
                    lastSubscribedEmitAtMs = nowMs
                    true
                }
            }
        }
    }

    companion object {
        const val REFRESH_INTERVAL_MS: Long = 600_000L
    }
}
