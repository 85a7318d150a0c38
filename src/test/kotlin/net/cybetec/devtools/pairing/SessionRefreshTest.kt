/*
 * Tests session refresh two ways. SessionRefreshScheduler runs on runTest's virtual clock, so
 * advanceTimeBy decides when SessionRefresher swaps in new tokens or, on a rejected refresh token,
 * wipes the session, flags the ring slot and emits SignedOut. SessionTokenProvider is checked to
 * refresh a near-expiry bearer on demand while keeping displayName and authProvider, and to return
 * null from forceRefresh once the refresh token is spent.
 */
package net.cybetec.devtools.pairing

import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import net.cybetec.devtools.busybro.auth.SessionTokenProvider
import net.cybetec.devtools.pairing.refresh.SessionRefreshScheduler
import net.cybetec.devtools.pairing.refresh.SessionRefresher
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_EMAIL
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest {

    @Test
    fun schedulerRefreshesAheadOfExpiryAndARejectedRefreshTokenWipesTheSession() {
        val kit = PairingTestKit()
        val s = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        // Expiry 60 s out is inside the 300 s window, so the scheduler waits only the 10 s floor,
        // checked at 9 s and 11 s below.
        kit.sessionStore.write(s.copy(expiresAt = Instant.now().plusSeconds(60), displayName = "Demo"))
        val refresher = SessionRefresher(kit.sessionStore, kit.ring, SessionRefresher.wireRefreshCall(), kit.events)
        runTest(timeout = 60.seconds) {
            // backgroundScope is cancelled when runTest finishes, so the scheduler's work does not
            // keep the test alive.
            val scheduler = SessionRefreshScheduler(refresher, kit.sessionStore, backgroundScope)
            scheduler.start()
            advanceTimeBy(9_000) // not before the 10 s floor
            assertEquals(s.accessToken, kit.sessionStore.read()!!.accessToken)
            advanceTimeBy(2_000)
            val fresh = kit.sessionStore.read()!!
            assertNotEquals(s.refreshToken, fresh.refreshToken)
            assertEquals("Demo", fresh.displayName)

            // UNDISPATCHED starts collecting at once, so the SignedOut event emitted during the
            // next refresh is not missed.
            val event = async(start = CoroutineStart.UNDISPATCHED) { kit.events.events.first() }
            kit.sessionStore.write(fresh.copy(refreshToken = "spent", expiresAt = Instant.now().plusSeconds(60)))
            // Restarted after the session was rewritten with the spent token and a fresh 60 s
            // expiry.
            scheduler.start()
            advanceTimeBy(11_000)
            assertNull(kit.sessionStore.read())
            assertTrue(kit.ring.slot(s.userId)!!.needsReauth)
            assertEquals(IdentityEvent.SignedOut, event.await())
        }
    }

    @Test
    fun tokenProviderRefreshesAStaleBearerKeepingTheLabel() = runBlocking {
        val kit = PairingTestKit()
        val s = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        val tokens = SessionTokenProvider(kit.sessionStore)
        assertEquals(s.accessToken, tokens.freshToken())

        // 30 s to expiry makes freshToken refresh before returning; the label fields are set first
        // to check they survive the refresh.
        kit.sessionStore.write(s.copy(expiresAt = Instant.now().plusSeconds(30), displayName = "Demo", authProvider = "google"))
        val bearer = tokens.freshToken()
        val stored = kit.sessionStore.read()!!
        assertNotEquals(s.refreshToken, stored.refreshToken)
        assertEquals(bearer, stored.accessToken)
        assertEquals("Demo" to "google", stored.displayName to stored.authProvider)

        kit.sessionStore.write(stored.copy(refreshToken = "spent"))
        // With a spent refresh token forceRefresh returns null and leaves the stored access token
        // as it was.
        assertNull(tokens.forceRefresh())
        assertEquals(bearer, kit.sessionStore.read()!!.accessToken)
    }
}
