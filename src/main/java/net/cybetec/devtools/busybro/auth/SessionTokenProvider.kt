package net.cybetec.devtools.busybro.auth

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.pairing.UserSession
import net.cybetec.devtools.pairing.UserSessionStore

/**
 * Reads the stored `UserSession` and serves a fresh access token, refreshing it against GoTrue
 * when it nears expiry. Every refresh returns a new `refresh_token`, which is persisted together
 * with the new access token. A failed refresh returns null.
 *
 * Concurrency: a [Mutex] collapses concurrent refreshes: a caller that waited re-reads the store
 * and reuses the token written meanwhile, but only if it differs from the stale one AND is itself
 * still fresh.
 */
class SessionTokenProvider(
    private val store: UserSessionStore,
    private val goTrue: GoTrueClient = GoTrueClient(),
    private val expirySkewSeconds: Long = 60,
) : BusyBroTokenProvider {

    /**
     * Held across the network call, so at most one refresh is in flight and waiting callers can
     * reuse its result.
     */
    private val refreshMutex = Mutex()

    override fun userId(): String? = store.read()?.userId

    override suspend fun freshToken(): String? {
        val session = store.read() ?: return null
        // A token that expires within the skew counts as stale. With the default 60, a token
        // expiring 30 seconds from now is refreshed.
        return if (session.expiresAt.isBefore(Instant.now().plusSeconds(expirySkewSeconds))) {
            refresh(session)
        } else {
            session.accessToken
        }
    }

    override suspend fun forceRefresh(): String? {
        val session = store.read() ?: return null
        return refresh(session)
    }

    private suspend fun refresh(stale: UserSession): String? = refreshMutex.withLock {
        // Another caller may have refreshed while we waited on the mutex; adopt its token only
        // when it is a different token and still fresh, otherwise refresh ourselves.
        val current = store.read()
        if (current != null && current.accessToken != stale.accessToken &&
            current.expiresAt.isAfter(Instant.now().plusSeconds(expirySkewSeconds))
        ) {
            return@withLock current.accessToken
        }
        // Refresh with the latest stored refresh token rather than stale's, since each refresh
        // rotates it.
        val base = store.read() ?: return@withLock null
        try {
            // Any exception, network or parsing, yields null and leaves the stored session
            // untouched.
            val resp = withContext(Dispatchers.IO) { goTrue.refresh(base.refreshToken) }
            // Expiry is counted from local time, e.g. an expires_in of 3600 means one hour from
            // now. The user id, email, display name and provider carry over.
            val refreshed = base.refreshed(
                resp.access_token,
                resp.refresh_token,             // the rotated refresh token must be persisted
                Instant.now().plusSeconds(resp.expires_in),
            )
            store.write(refreshed)
            refreshed.accessToken
        } catch (e: Exception) {
            null
        }
    }
}
