package net.cybetec.devtools.pairing.signout

import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.pairing.IdentityEventBus
import net.cybetec.devtools.pairing.UserSessionRepository
import net.cybetec.devtools.pairing.ring.AccountSwitchFlow
import net.cybetec.devtools.pairing.ring.AccountSwitcher
import net.cybetec.devtools.pairing.ring.SessionRingStore

/**
 * Sign-out orchestrator.
 */
class SignOutCoordinator(private val sessionStore: UserSessionRepository,
                         private val ring: SessionRingStore, private val pushDeregister: PushDeregisterStep = PushDeregisterStep { false }, private val unpairStep: DeviceUnpairStep = DeviceUnpairStep {}, private val cancelTimer: () -> Unit = {},
                         private val revoker: AccountRevoker? = null, private val switcher: AccountSwitcher? = null,
                         private val events: IdentityEventBus? = null) {

 /** Local, single-device sign-out. */
 val scope = SignOutScope.LOCAL

 /** Local sign-out: UNREGISTER → clear session. Never unpairs / revokes. */
 fun signOut() {
  // Deregistration runs while the session is still stored, and its Boolean result is ignored.
  pushDeregister.deregister()
  cancelTimer()
  sessionStore.clear()
  ring.noteActiveSessionInvalidated()
  events?.post(net.cybetec.devtools.pairing.IdentityEvent.SessionChanged(null))
  Diag.i("user-session cleared (local sign-out; device stays paired)")
 }

 /** Sign out of account [userId]; optionally also UNPAIR the device. */
 suspend fun signOutAccount(userId: String, confirmedUnpair: Boolean = false): SignOutResult {
  val sessionUserId = sessionStore.read()?.userId
  // With a stored session, only its user counts as active; with none, the ring's active user
  // decides.
  val isActive = if (sessionUserId != null) sessionUserId == userId else userId == ring.activeUserId
  val result = if (isActive) signOutActive(userId) else removeParked(userId)
  // Unpairing runs after the sign-out, whichever path that took.
  if (confirmedUnpair) {
   // owner confirmed — separately unpair the device.
   Diag.i("ring: confirmed owner unpair alongside sign-out")
   unpairStep.unpair(); events?.post(net.cybetec.devtools.pairing.IdentityEvent.DeviceUnpaired)
  }
  return result
 }

 /** Sign out the active account: revoke its access token, then auto-switch to the next remaining slot, or full sign-out if ring empties. */
 private suspend fun signOutActive(userId: String): SignOutResult {
  // Revoke the stored session's access token when it belongs to this account.
  sessionStore.read()?.takeIf { it.userId == userId }?.let { session -> revoker?.revokeActive(session.accessToken) }
  // Remaining slots and the plan are computed before the slot is removed, and exclude the
  // signed-out account.
  val remaining = ring.slots().filter { it.userId != userId }
  val plan = AccountSwitchFlow.planAfterSignOut(userId, remaining, activeUserId = userId)
  ring.removeSlot(userId)
  return when (plan) {
   is AccountSwitchFlow.SignOutPlan.SwitchTo -> {
    // Auto-switch to the next remaining account.
    try {
     (switcher ?: return fullSignOut(userId)).switchTo(plan.nextUserId, wake = false)
     SignOutResult.Switched(plan.nextUserId)
    } catch (e: Exception) {
     Diag.w("ring: auto-switch after sign-out failed — full sign-out", e)
     fullSignOut(userId)
    }
   }
   AccountSwitchFlow.SignOutPlan.FullSignOut -> fullSignOut(userId)
  }
 }

 private fun fullSignOut(userId: String): SignOutResult { signOut(); ring.removeSlot(userId); return SignOutResult.SignedOutCompletely }

 /** Remove PARKED account [userId]: revoke its refresh token, drop its slot, leave the active account untouched. */
 private suspend fun removeParked(userId: String): SignOutResult {
  val refresh = ring.slot(userId)?.refreshToken
  if (refresh != null) revoker?.revokeParked(refresh)
  ring.removeSlot(userId)
  return SignOutResult.RemovedParked
 }

 /** Sign out of EVERYTHING: revoke all tokens, empty the ring, unpair the device (distinct from local sign-out). */
 suspend fun signOutEverything(): SignOutResult {
  val active = sessionStore.read()?.userId
  sessionStore.read()?.let { session -> revoker?.revokeActive(session.accessToken, SignOutScope.GLOBAL) }
  // The active account's slot is skipped because its access token was revoked above; with no
  // session, every slot's refresh token is revoked.
  for (slot in ring.slots()) if (slot.userId != active) slot.refreshToken?.let { refresh -> revoker?.revokeParked(refresh) }
  signOut()
  ring.removeAll()
  unpairStep.unpair(); events?.post(net.cybetec.devtools.pairing.IdentityEvent.DeviceUnpaired)
  Diag.i("ring: signed out of everything — ring emptied, device unpaired")
  return SignOutResult.SignedOutCompletely
 }

 sealed interface SignOutResult {
  data class Switched(val nextUserId: String) : SignOutResult
  data object RemovedParked : SignOutResult
  data object SignedOutCompletely : SignOutResult
 }
}
