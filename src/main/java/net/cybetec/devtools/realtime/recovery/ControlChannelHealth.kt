package net.cybetec.devtools.realtime.recovery

/**
 * Tracks control-channel health: connection state, the time of the latest positive evidence and
 * the number of consecutive failures since the last successful subscribe.
 *
 * Positive evidence is the SUBSCRIBED entry ([noteSubscribed]) and any server signal received while
 * SUBSCRIBED ([noteServerSignal]). Failures ([noteFailed]) do not touch the evidence timestamp.
 *
 * Pure state; the caller owns concurrency. All timestamps are wall-clock ms supplied by the caller.
 */
class ControlChannelHealth(
    // Longest silence on a SUBSCRIBED channel still judged LIVE.
    private val silenceToleranceMs: Long = SILENCE_TOLERANCE_MS,
) {
    enum class State { IDLE, CONNECTING, SUBSCRIBED, FAILED, STOPPED }

    /** UNKNOWN = the channel is idle or still connecting. */
    enum class Verdict { LIVE, DEAF, UNKNOWN, STOPPED }

    var state: State = State.IDLE
        private set

    /** Wall-clock ms of the latest positive evidence (SUBSCRIBED entry or a server signal while
     *  SUBSCRIBED). Failures do NOT touch it (see [noteFailed]). */
    var lastEvidenceAtMs: Long? = null
        private set

    /** Consecutive [noteFailed] calls; reset to 0 on the next SUBSCRIBED. */
    var consecutiveFailures: Int = 0
        private set

    /**
     * Evidence and the failure count are kept, so a reconnect after failures still reports how
     * many preceded it.
     */
    fun noteConnecting() {
        state = State.CONNECTING
    }

    /** Channel is subscribed; counts as fresh evidence and clears the failure count. */
    fun noteSubscribed(nowMs: Long) {
        state = State.SUBSCRIBED
        lastEvidenceAtMs = nowMs
        consecutiveFailures = 0
    }

    /**
     * Any frame received from the server. Only recorded while SUBSCRIBED; signals in other states
     * are ignored.
     */
    fun noteServerSignal(nowMs: Long) {
        // This keeps evidence tied to a live subscription. Frames arriving while connecting or
        // after failure cannot refresh it.
        if (state == State.SUBSCRIBED) lastEvidenceAtMs = nowMs
    }

    /** Channel failed. Evidence is NOT touched: interruption is not liveness. */
    fun noteFailed() {
        state = State.FAILED
        // Only noteSubscribed clears this, so it accumulates across reconnect attempts.
        consecutiveFailures += 1
    }

    /** Control channel torn down for good. */
    fun noteStopped() {
        // Evidence and failure count survive teardown, so evidenceAgeMs still reports after stop.
        state = State.STOPPED
    }

    /**
     * STOPPED → STOPPED; FAILED → DEAF; IDLE/CONNECTING → UNKNOWN; SUBSCRIBED → LIVE when the latest
     * evidence is within [silenceToleranceMs], otherwise DEAF.
     */
    fun verdict(nowMs: Long): Verdict = when (state) {
        State.STOPPED -> Verdict.STOPPED
        State.FAILED -> Verdict.DEAF
        State.IDLE, State.CONNECTING -> Verdict.UNKNOWN
        State.SUBSCRIBED -> {
            val last = lastEvidenceAtMs
            // The bound is inclusive: with 90_000 ms, evidence at 0 is LIVE at 90_000 and DEAF at
            // 90_001. Missing evidence counts as DEAF.
            if (last != null && nowMs - last <= silenceToleranceMs) Verdict.LIVE else Verdict.DEAF
        }
    }

    /** Age of the freshest positive evidence, or null when nothing was observed. */
    fun evidenceAgeMs(nowMs: Long): Long? = lastEvidenceAtMs?.let { nowMs - it }

    companion object {
        const val SILENCE_TOLERANCE_MS: Long = 90_000L
    }
}
