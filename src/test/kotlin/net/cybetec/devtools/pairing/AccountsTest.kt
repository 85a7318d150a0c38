/*
 * Tests account switching and sign-out against StandInBackend using the objects from
 * PairingTestKit. AccountSwitcher exchanges a parked slot's refresh token to make that account
 * active, and SignOutCoordinator combines a push deregister step, device unpair, a timer step, an
 * HTTP revoker and the switcher. The steps list records whether the push and timer steps ran and
 * in what order. The tests then check the session store, ring slots, pairing state and whether
 * GoTrue still honours the signed-out tokens.
 */
package net.cybetec.devtools.pairing

import kotlinx.coroutines.runBlocking
import net.cybetec.devtools.pairing.ring.AccountSwitcher
import net.cybetec.devtools.pairing.signout.DeviceUnpairStep
import net.cybetec.devtools.pairing.signout.HttpAccountRevoker
import net.cybetec.devtools.pairing.signout.PushDeregisterStep
import net.cybetec.devtools.pairing.signout.SignOutCoordinator
import net.cybetec.devtools.pairing.signout.SignOutCoordinator.SignOutResult
import net.cybetec.devtools.pairing.signout.SignOutScope
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_EMAIL
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_PASSWORD
import net.cybetec.devtools.stubs.backend.StandInBackend.OTHER_EMAIL
import net.cybetec.devtools.stubs.backend.StandInBackend.OTHER_PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val kit = PairingTestKit()
    private val steps = mutableListOf<String>()
    /**
     * Built over the kit's ring, session store and event bus, so a switch is visible through all
     * three.
     */
    private val switcher = AccountSwitcher(kit.ring, kit.sessionStore, AccountSwitcher.wireExchange(), kit.events)
    /**
     * The push and timer lambdas only append to steps, while unpair goes through the kit's
     * DevicePairingService, so pairing state shows whether it ran.
     */
    private val coordinator = SignOutCoordinator(
        kit.sessionStore, kit.ring, PushDeregisterStep { steps += "push"; true },
        DeviceUnpairStep { kit.pairing.unpair() }, { steps += "timer" }, HttpAccountRevoker(), switcher, kit.events,
    )

    /** True when GoTrue no longer honours [accessToken]'s session. */
    private fun revoked(accessToken: String) =
        runCatching { GoTrueClient().logout(accessToken, SignOutScope.LOCAL) }.exceptionOrNull() is GoTrueException

    @Test
    fun switchExchangesTheParkedTokenAndARejectedOneFlagsTheSlot() {
        val demo = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        val other = kit.signIn(OTHER_EMAIL, OTHER_PASSWORD)
        // other was installed last, so demo is parked and this switch exchanges demo's stored
        // refresh token.
        switcher.switchTo(demo.userId)
        assertEquals(demo.userId, kit.sessionStore.read()?.userId)
        assertEquals(demo.userId, kit.ring.activeUserId)
        val parked = kit.ring.slot(other.userId)!!.refreshToken!!

        // Refreshing the parked token directly uses it up, so the switcher's exchange afterwards
        // is rejected with 400, the slot is flagged needsReauth and demo stays active.
        GoTrueClient().refresh(parked) // spent elsewhere
        val e = assertThrows(GoTrueException::class.java) { switcher.switchTo(other.userId) }
        assertEquals(400, e.statusCode)
        assertTrue(kit.ring.slot(other.userId)!!.needsReauth)
        assertEquals(demo.userId, kit.sessionStore.read()?.userId)
    }

    @Test
    fun localSignOutKeepsTheDevicePaired() {
        val demo = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        kit.pairing.pair("1.0", "1")
        // Plain signOut runs the push and timer steps, clears the session and active id and flags
        // the slot, but does not unpair, so isPaired stays true.
        coordinator.signOut()
        assertEquals(listOf("push", "timer"), steps)
        assertNull(kit.sessionStore.read())
        assertNull(kit.ring.activeUserId)
        assertTrue(kit.ring.slot(demo.userId)!!.needsReauth)
        assertTrue(kit.jwtStore.isPaired())
    }

    @Test
    fun signingOutAParkedThenTheActiveAccountRevokesThemAndSwitches() = runBlocking {
        val other = kit.signIn(OTHER_EMAIL, OTHER_PASSWORD)
        val demo = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        // other is parked because demo was installed last, so it is removed and revoked while the
        // active session is left alone.
        assertEquals(SignOutResult.RemovedParked, coordinator.signOutAccount(other.userId))
        assertNull(kit.ring.slot(other.userId))
        assertTrue(revoked(other.accessToken))
        assertEquals(demo.userId, kit.sessionStore.read()?.userId)

        val again = kit.signIn(OTHER_EMAIL, OTHER_PASSWORD)
        // again is now the active account, so signing it out switches to the only other slot,
        // demo, and reports Switched.
        assertEquals(SignOutResult.Switched(demo.userId), coordinator.signOutAccount(again.userId))
        assertTrue(revoked(again.accessToken))
        assertEquals(demo.userId, kit.sessionStore.read()?.userId)
        assertEquals(listOf(demo.userId), kit.ring.slots().map { it.userId })
    }

    @Test
    fun signOutEverythingRevokesEveryTokenEmptiesTheRingAndUnpairs() = runBlocking {
        val other = kit.signIn(OTHER_EMAIL, OTHER_PASSWORD)
        val demo = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        kit.pairing.pair("1.0", "1")
        // With two accounts and a pairing, signOutEverything revokes both access tokens, empties
        // the ring, clears the session and unpairs.
        assertEquals(SignOutResult.SignedOutCompletely, coordinator.signOutEverything())
        assertTrue(revoked(other.accessToken) && revoked(demo.accessToken))
        assertTrue(kit.ring.slots().isEmpty())
        assertNull(kit.sessionStore.read())
        assertFalse(kit.jwtStore.isPaired())
    }
}
