package net.cybetec.devtools.pairing.refresh

import net.cybetec.devtools.pairing.UserSession

/**
 * Result of one session refresh attempt.
 */
interface RefreshOutcome {
    /** Refreshed — [session] carries the new token. */
    data class Refreshed(val session: UserSession) : RefreshOutcome

    /** Token was still fresh enough; nothing to do. */
    data object NotNeeded : RefreshOutcome

    /** The refresh token was rejected and the session was wiped. */
    data object Wiped : RefreshOutcome

    /** Transient error — session kept, caller may retry. */
    data class TransientFailure(val error: Throwable) : RefreshOutcome

    /** No session on this device to refresh. */
    data object NoSession : RefreshOutcome
}
