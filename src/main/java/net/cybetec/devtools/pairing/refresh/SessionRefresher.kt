/*
 * Refreshes the stored session only when SessionRefreshDecision says it is due, storing the new
 * tokens with an expiry of now plus expires_in. Any exception from the call is passed to
 * SessionRefreshDecision.disposition with its GoTrue status code, or null for other failures. WIPE
 * clears the store, flags the user's ring slot and posts a signed-out event; KEEP returns the
 * error as a transient failure. Calls on one instance run one at a time, and each re-reads the
 * store first.
 */
package net.cybetec.devtools.pairing.refresh

import java.time.Instant
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.pairing.GoTrueException
import net.cybetec.devtools.pairing.IdentityEvent
import net.cybetec.devtools.pairing.IdentityEventBus
import net.cybetec.devtools.pairing.UserSessionRepository
import net.cybetec.devtools.pairing.ring.SessionRingStore

/**
 * One refresh of the stored session, by [SessionRefreshDecision]'s rules: a rejected refresh token
 * (400/401) wipes the session and flags its ring slot for re-auth; other failures keep it. Blocking.
 */
class SessionRefresher(
    private val store: UserSessionRepository,
    private val ring: SessionRingStore,
    private val call: TokenRefreshCall,
    private val events: IdentityEventBus? = null,
) {

    @Synchronized
    fun refreshIfNeeded(now: Instant = Instant.now()): RefreshOutcome {
        val session = store.read() ?: return RefreshOutcome.NoSession
        if (!SessionRefreshDecision.needsRefresh(session.expiresAt, now)) return RefreshOutcome.NotNeeded
        return try {
            val r = call.refresh(session.refreshToken)
            // The expiry comes from the caller's now, not the server clock: expires_in 3600 gives
            // now plus one hour.
            val next = session.refreshed(r.access_token, r.refresh_token, now.plusSeconds(r.expires_in))
            store.write(next)
            RefreshOutcome.Refreshed(next)
        } catch (e: Exception) {
            when (SessionRefreshDecision.disposition((e as? GoTrueException)?.statusCode)) {
                SessionRefreshDecision.Disposition.WIPE -> {
                    Diag.w("session refresh rejected — session wiped", e)
                    store.clear()
                    // session was read before clear, so its userId is still available for the ring
                    // flag.
                    ring.markNeedsReauth(session.userId)
                    events?.post(IdentityEvent.SessionChanged(null))
                    RefreshOutcome.Wiped
                }
                SessionRefreshDecision.Disposition.KEEP -> RefreshOutcome.TransientFailure(e)
            }
        }
    }

    /**
     * Supplies GoTrueClient as the default TokenRefreshCall for constructing a refresher.
     */
    companion object {
        fun wireRefreshCall(): TokenRefreshCall = GoTrueClient()
    }
}
