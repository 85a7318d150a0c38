package net.cybetec.devtools.pairing.refresh

import java.net.HttpURLConnection
import java.time.Instant

/**
 * Pure decision helpers for the refresh loop, kept separate from the I/O code.
 */
object SessionRefreshDecision {
    const val BUFFER_SECONDS: Long = 300L

    /**
     * Refresh ahead when the token has fewer than this many seconds left (5 min).
     */
    const val LEEWAY_SECONDS: Long = 5 * 60L

    /**
     * Reschedule floor, so a past-due refresh does not re-fire instantly.
     */
    const val MIN_DELAY_SECONDS: Long = 10L

    /**
     * Reschedule ceiling (one day).
     */
    const val MAX_DELAY_SECONDS: Long = 24L * 60 * 60

    /**
     * Delay before retrying after a failed refresh.
     */
    const val RETRY_DELAY_SECONDS: Long = 60L

    /**
     * True iff the token should be refreshed now (within [leewaySeconds] of expiry, or expired).
     *
     * Returns false when [expiresAt] is more than the leeway away; an already expired token
     * also returns true.
     */
    fun needsRefresh(
        expiresAt: Instant,
        now: Instant,
        leewaySeconds: Long = LEEWAY_SECONDS,
    ): Boolean = !expiresAt.isAfter(now.plusSeconds(leewaySeconds))

    /**
     * Classifies a refresh failure status. Only 400/401 mean the refresh token is dead and the
     * session must be wiped; any other status (or none) keeps the session.
     */
    fun disposition(status: Int?): Disposition = when (status) {
        HttpURLConnection.HTTP_BAD_REQUEST,
        HttpURLConnection.HTTP_UNAUTHORIZED,
        -> Disposition.WIPE
        else -> Disposition.KEEP
    }

    /**
     * Seconds to wait before the next refresh attempt, clamped to
     * [MIN_DELAY_SECONDS]..[MAX_DELAY_SECONDS].
     *
     * @param expiresAt access-token expiry (epoch-second precision).
     * @param now current time from the caller's clock.
     * @param leewaySeconds lead window before expiry; refresh fires this many seconds early.
     */
    fun nextDelaySeconds(
        expiresAt: Instant,
        now: Instant,
        leewaySeconds: Long = LEEWAY_SECONDS,
    ): Long {
        val seconds = expiresAt.epochSecond - now.epochSecond - leewaySeconds
        return seconds.coerceIn(MIN_DELAY_SECONDS, MAX_DELAY_SECONDS)
    }

    /** How a refresh failure is handled: wipe the session, or keep it for a retry. */
    enum class Disposition { WIPE, KEEP }
}
