package net.cybetec.devtools.capture.mitm

/**
 * Pure CA-recovery ladder decision.
 *
 * Ladder, evaluated in order:
 *  1. Config not usable -> never attempt.
 *  2. Broken state: retry once [BROKEN_RETRY_FLOOR_MS] has passed since the last attempt.
 *  3. Healthy install: one silent sync check per process, once [HEALTHY_RETRY_FLOOR_MS] has passed.
 *  4. Otherwise silent (including a healthy install already synced this launch).
 *
 * No failure-based lockout exists: every branch depends only on wall-clock gaps and
 * launch-local bookkeeping.
 */
object CaRecoveryPolicy {

    /** Broken-state retry floor. */
    const val BROKEN_RETRY_FLOOR_MS = 60_000L

    /** Healthy-install one-check floor. */
    const val HEALTHY_RETRY_FLOOR_MS = 5 * 60_000L

    fun decide(
        state: CaMaterialState,
        ledger: CaRecoveryLedger,
        configUsable: Boolean,
        nowEpochMs: Long,
    ): RecoveryDecision {
        if (!configUsable) return RecoveryDecision(false, "config_unusable")

        // A missing last attempt or a backwards clock gives Long.MAX_VALUE, so both floors count
        // as passed.
        val sinceLastAttempt = elapsedMs(ledger.lastAttemptEpochMs, nowEpochMs)
        // Broken state never looks at syncCompletedThisLaunch. It keeps retrying every minute for
        // as long as recovery is needed.
        if (state.needsRecovery) {
            // Example: last attempt at 0 and now at 60_000 gives a gap equal to the floor, so the
            // retry fires (>=, not >).
            return if (sinceLastAttempt >= BROKEN_RETRY_FLOOR_MS) {
                RecoveryDecision(true, "broken_retry")
            } else {
                RecoveryDecision(false, "broken_backoff")
            }
        }
        // Healthy install: one silent verification check per process.
        if (!ledger.syncCompletedThisLaunch && sinceLastAttempt >= HEALTHY_RETRY_FLOOR_MS) {
            return RecoveryDecision(true, "healthy_divergence_check")
        }
        return RecoveryDecision(false, "healthy_silent")
    }

    // null -> infinite gap so the first-ever attempt always fires; a negative gap
    // (clock moved backwards) counts as "cooldown elapsed" rather than locking the ladder.
    private fun elapsedMs(lastAttempt: Long?, now: Long): Long {
        if (lastAttempt == null) return Long.MAX_VALUE
        val gap = now - lastAttempt
        return if (gap >= 0L) gap else Long.MAX_VALUE
    }
}
