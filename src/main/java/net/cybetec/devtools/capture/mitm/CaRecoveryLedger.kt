package net.cybetec.devtools.capture.mitm

/**
 * Process-lifetime CA-recovery bookkeeping. [syncCompletedThisLaunch] records whether this
 * process ever completed a sync attempt, so [CaRecoveryPolicy] can grant healthy installs one
 * divergence check per launch.
 */
class CaRecoveryLedger {
    var lastAttemptEpochMs: Long? = null
        private set
    var syncCompletedThisLaunch: Boolean = false
        private set

    /**
     * Only a success sets syncCompletedThisLaunch, so a failed healthy check can run again once
     * the floor has passed.
     */
    fun recordSuccess(nowEpochMs: Long) {
        lastAttemptEpochMs = nowEpochMs
        syncCompletedThisLaunch = true
    }

    /** A failure still stamps [lastAttemptEpochMs] — it is what anchors the broken-state backoff window. */
    fun recordFailure(nowEpochMs: Long) {
        lastAttemptEpochMs = nowEpochMs
    }
}
