/*
 * Exercises password sign-in and device pairing through PairingTestKit against StandInBackend's
 * tables. Signing in a second account parks the first in the ring; pairing stores the device JWT
 * and a devices row owned by the active user. A pair by a user other than the device's owner fails
 * with OwnerClaimDeniedException and is undone with applyPairRollback, and unpair runs its push
 * step before the device is forgotten.
 */
package net.cybetec.devtools.pairing

import net.cybetec.devtools.stubs.backend.StandInBackend
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_EMAIL
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_PASSWORD
import net.cybetec.devtools.stubs.backend.StandInBackend.OTHER_EMAIL
import net.cybetec.devtools.stubs.backend.StandInBackend.OTHER_PASSWORD
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingFlowTest {

    /**
     * Finds the devices row by its uuid column, or null when there is none; used to check the
     * backend side of pair and unpair.
     */
    private fun deviceRow(uuid: String) = StandInBackend.rows("devices").firstOrNull { it["uuid"]?.jsonPrimitive?.content == uuid }

    @Test
    fun passwordSignInParksThePreviousAccountAndPairs() {
        val kit = PairingTestKit()
        val other = kit.signIn(OTHER_EMAIL, OTHER_PASSWORD)
        val demo = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)

        assertEquals(demo.userId, kit.sessionStore.read()?.userId)
        assertEquals(demo.userId, kit.ring.activeUserId)
        // The parked slot keeps the refresh token from other's own sign-in.
        assertEquals(other.refreshToken, kit.ring.slot(other.userId)?.refreshToken)

        val r = kit.pairing.pair("1.0", "1")
        assertTrue(kit.jwtStore.isPaired())
        assertEquals(r.token, kit.jwtStore.read()?.token)
        assertEquals(demo.userId, deviceRow(kit.jwtStore.deviceUuid)?.get("owner_user_id")?.jsonPrimitive?.content)
    }

    @Test
    fun wrongPasswordAndOwnerClaimDenialFailReadablyAndTheFailedPairRollsBack() {
        val kit = PairingTestKit()
        val wrong = assertThrows(GoTrueException::class.java) { GoTrueClient().signInWithPassword(DEMO_EMAIL, "nope") }
        assertEquals(400, wrong.statusCode)
        assertEquals("Invalid login credentials", wrong.message)

        // The device belongs to OTHER; DEMO's pair is denied and its sign-in is rolled back.
        kit.signIn(OTHER_EMAIL, OTHER_PASSWORD)
        kit.pairing.pair("1.0", "1")
        // Snapshot taken before demo signs in, so the rollback can see that demo's slot was added
        // by this sign-in.
        val prior = kit.installer.ringMembershipSnapshot()
        val demo = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        val denied = assertThrows(OwnerClaimDeniedException::class.java) { kit.pairing.pair("1.0", "1") }
        assertTrue(denied.message!!.startsWith("owner_claim_denied"))
        // Since demo was not in the snapshot, the rollback clears the active session and removes
        // demo's slot rather than only flagging it.
        kit.installer.applyPairRollback(prior, demo.userId)
        assertNull(kit.sessionStore.read())
        assertNull(kit.ring.slot(demo.userId))
    }

    @Test
    fun unpairRunsThePushStepWhilePairedThenForgetsTheDevice() {
        val kit = PairingTestKit()
        kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        kit.pairing.pair("1.0", "1")
        var pairedAtPushStep = false
        // The push step records isPaired at the moment it runs, showing it runs while the device
        // is still paired; it returns true.
        kit.pairing.unpair { pairedAtPushStep = kit.jwtStore.isPaired(); true }
        assertTrue(pairedAtPushStep)
        assertFalse(kit.jwtStore.isPaired())
        assertNull(deviceRow(kit.jwtStore.deviceUuid))

        // Pairing again and calling unpair with no push step still leaves the device unpaired.
        kit.pairing.pair("1.0", "1")
        kit.pairing.unpair()
        assertFalse(kit.jwtStore.isPaired())
    }
}
