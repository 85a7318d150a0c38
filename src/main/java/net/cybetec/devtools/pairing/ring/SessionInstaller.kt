package net.cybetec.devtools.pairing.ring

import net.cybetec.devtools.pairing.IdentityEvent
import net.cybetec.devtools.pairing.IdentityEventBus
import net.cybetec.devtools.pairing.UserSession
import net.cybetec.devtools.pairing.UserSessionRepository

/**
 * Installs a freshly-approved [UserSession] as the active account.
 *
 * The previously active session, if it belongs to a different user, is parked in the ring.
 */
class SessionInstaller(
    private val sessionStore: UserSessionRepository,
    private val ring: SessionRingStore,
    // Optional: when null, no identity events are posted.
    private val events: IdentityEventBus? = null,
) {

    /** User ids of the current ring — snapshot this before install(), feed to rollback. */
    fun ringMembershipSnapshot(): Set<String> = ring.slots().map { it.userId }.toSet()

    fun install(newSession: UserSession) {
        val active = sessionStore.read()
        sessionStore.write(newSession)
        ring.installActive(
            newSession.userId,
            newSession.email,
            newSession.displayName,
            // Park the prior account unless it is the same user.
            active?.takeUnless { it.userId == newSession.userId }
                ?.let { SessionRingStore.Parking(it.userId, it.email, it.displayName, it.refreshToken) },
        )
        events?.post(IdentityEvent.SessionChanged(newSession.userId))
    }

    /**
     * Undoes a sign-in: clears the active session, then removes or flags the new member's ring
     * slot as planned by [SignInPairRollback.plan], and posts a signed-out identity change.
     *
     * @param priorRingUserIds ring membership before this pair, captured via [ringMembershipSnapshot].
     * @param newUserId the member [install] added for this pair.
     */
    fun applyPairRollback(priorRingUserIds: Set<String>, newUserId: String) {
        sessionStore.clear()
        when (SignInPairRollback.plan(priorRingUserIds, newUserId)) {
            SignInPairRollback.Plan.REMOVE_SLOT -> ring.removeSlot(newUserId)
            SignInPairRollback.Plan.FLAG_REAUTH -> ring.markNeedsReauth(newUserId)
        }
        events?.post(IdentityEvent.SessionChanged(null))
    }
}
