package net.cybetec.devtools.control.settings

/**
 * Pure throttle for refetch requests.
 *
 * This class owns only the decisions, against an injected clock, and never sleeps or races;
 * the caller runs the actual fetch and any trailing timer.
 *
 * Semantics:
 *  - A request costs nothing while one is already in flight — it just records that a trailing
 *    refetch is wanted, so an arbitrarily fast burst collapses to at most ONE extra fetch.
 *  - The leading request fires immediately iff the window has elapsed since the last fetch.
 *  - A request inside the window is recorded as a pending trailing fetch.
 */
class RefetchCoalescer(val windowMs: Long = 2_000L) {

    enum class Decision {
        /** Caller must fetch the merged envelope now, then call [finished]. */
        FETCH_NOW,
        /** The request was collapsed into a trailing one. */
        COALESCED,
    }

    /** What the caller should do once its in-flight fetch settles. */
    enum class Completion {
        /** Nothing was requested while it ran — go idle. */
        IDLE,
        /** Requests arrived meanwhile — schedule exactly one trailing refetch. */
        SCHEDULE_TRAILING,
    }

    private var inFlight = false
    private var pendingTrailing = false
    /**
     * Long.MIN_VALUE marks "never fetched". It is tested explicitly because nowMs - Long.MIN_VALUE
     * overflows to a negative number for any nowMs >= 0.
     */
    private var lastFetchMs = Long.MIN_VALUE

    /** True while a fetch is running. */
    val isInFlight: Boolean get() = inFlight

    /** True iff a request was coalesced and not yet collapsed into a scheduled trailing. */
    val hasPendingTrailing: Boolean get() = pendingTrailing

    /**
     * Decide what to do about an incoming refetch request at [nowMs]. Mutates the coalescer: a
     * [Decision.FETCH_NOW] marks it in flight (the caller must pair it with [finished]);
     * [Decision.COALESCED] just records a pending trailing.
     */
    fun request(nowMs: Long): Decision = when {
        // The window runs from fetch start. With windowMs 2000 and a fetch at 1000, a request at
        // 2999 coalesces and one at 3000 fetches. While in flight, every request coalesces.
        !inFlight && (lastFetchMs == Long.MIN_VALUE || nowMs - lastFetchMs >= windowMs) -> {
            inFlight = true
            lastFetchMs = nowMs
            Decision.FETCH_NOW
        }
        else -> {
            // A flag, not a count, so any number of requests yields at most one trailing fetch.
            pendingTrailing = true
            Decision.COALESCED
        }
    }

    /** Mark the in-flight fetch settled; report whether a trailing refetch was requested. */
    fun finished(): Completion {
        inFlight = false
        return if (pendingTrailing) {
            pendingTrailing = false
            Completion.SCHEDULE_TRAILING
        } else {
            Completion.IDLE
        }
    }

    /**
     * Transition a caller-scheduled trailing fetch into the in-flight state. Returns false when a
     * fetch is already in flight.
     */
    fun runTrailing(nowMs: Long): Boolean {
        // The window is not checked here, but runTrailing still restarts it at nowMs.
        if (inFlight) return false
        inFlight = true
        lastFetchMs = nowMs
        return true
    }
}
