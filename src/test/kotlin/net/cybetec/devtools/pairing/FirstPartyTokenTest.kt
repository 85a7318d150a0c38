/*
 * Checks that FirstPartyTokenProvider, fed bearers from SessionTokenProvider, mints one token per
 * signed-in user and reuses it, mints again when the user changes, throws NoSessionException once
 * the session is cleared, and after the same user is installed again returns a new token rather
 * than the earlier cached one.
 */
package net.cybetec.devtools.pairing

import kotlinx.coroutines.runBlocking
import net.cybetec.devtools.busybro.auth.SessionTokenProvider
import net.cybetec.devtools.pairing.oauth.FirstPartyTokenProvider
import net.cybetec.devtools.pairing.oauth.JwtPayload
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_EMAIL
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_PASSWORD
import net.cybetec.devtools.stubs.backend.StandInBackend.OTHER_EMAIL
import net.cybetec.devtools.stubs.backend.StandInBackend.OTHER_PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstPartyTokenTest {

    @Test
    fun mintsOncePerUserAndDropsTheCacheWhenSignedOut() = runBlocking {
        val kit = PairingTestKit()
        val tokens = SessionTokenProvider(kit.sessionStore)
        val provider = FirstPartyTokenProvider({ tokens.freshToken() })

        val demo = kit.signIn(DEMO_EMAIL, DEMO_PASSWORD)
        val first = provider.token()
        // The second call returns the identical token, showing the cache; its sub claim is the
        // signed-in user's id.
        assertEquals(first, provider.token())
        assertEquals(demo.userId, JwtPayload.sub(first))

        val other = kit.signIn(OTHER_EMAIL, OTHER_PASSWORD)
        assertEquals(other.userId, JwtPayload.sub(provider.token()))

        kit.sessionStore.clear()
        assertTrue(runCatching { provider.token() }.exceptionOrNull() is FirstPartyTokenProvider.NoSessionException)
        kit.installer.install(demo)
        // Same user as first, yet a different token, so the cache did not survive the cleared
        // session.
        assertTrue(provider.token() != first)
    }
}
