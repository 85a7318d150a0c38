package net.cybetec.devtools.pairing.ring

import java.time.Instant
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.pairing.GoTrueException
import net.cybetec.devtools.pairing.IdentityEvent
import net.cybetec.devtools.pairing.IdentityEventBus
import net.cybetec.devtools.pairing.UserSession
import net.cybetec.devtools.pairing.UserSessionRepository

/**
 * Switches the active account to a parked ring slot by exchanging its refresh token for a fresh
 * session. The current account is parked, unless its slot was removed (a sign-out). Blocking.
 */
class AccountSwitcher(
    private val ring: SessionRingStore,
    private val store: UserSessionRepository,
    private val exchange: RefreshExchange,
    private val events: IdentityEventBus? = null,
) {

    /**
     * Makes [userId] active; [wake] posts the identity change for observers.
     *
     * @throws IllegalStateException when the slot is gone or needs a new sign-in.
     * @throws GoTrueException when the exchange is rejected; 400/401 flag the slot for re-auth
     *   ([AccountSwitchFlow.slotDisposition]).
     */
    fun switchTo(userId: String, wake: Boolean = true) {
        val active = store.read()
        if (active?.userId == userId) return
        val slot = ring.slot(userId) ?: throw IllegalStateException("Account is no longer signed in")
        val refreshToken = slot.refreshToken ?: throw IllegalStateException("${slot.label}: sign in again")
        val fresh = try {
            exchange.exchange(refreshToken)
        } catch (e: GoTrueException) {
            if (AccountSwitchFlow.slotDisposition(e.statusCode) == AccountSwitchFlow.SlotDisposition.MARK_NEEDS_REAUTH) {
                ring.markNeedsReauth(userId)
            }
            throw e
        }
        store.write(
            UserSession(
                fresh.accessToken, fresh.refreshToken, userId, slot.email,
                Instant.now().plusSeconds(fresh.expiresIn), slot.displayName,
            ),
        )
        val parking = active?.takeIf { ring.slot(it.userId) != null }
            ?.let { SessionRingStore.Parking(it.userId, it.email, it.displayName, it.refreshToken) }
        ring.installActive(userId, slot.email, slot.displayName, parking)
        Diag.i("ring: switched to ${userId.take(8)}…")
        if (wake) events?.post(IdentityEvent.SessionChanged(userId))
    }

    companion object {
        /** The exchange over GoTrue's refresh-token grant. */
        fun wireExchange(): RefreshExchange {
            val goTrue = GoTrueClient()
            return RefreshExchange { token ->
                goTrue.refresh(token).let { ExchangedSession(it.access_token, it.refresh_token, it.expires_in) }
            }
        }
    }
}
