/*
 * Tests GoogleSignIn with StandInCredentialManager shadowing the credential API. The build's
 * shipped configuration reports not configured and sign-in fails with NotConfigured; an explicit
 * web client id lets sign-in go through the credential manager and GoTrue's id-token grant,
 * install a session marked with the Google provider, and then pair.
 */
package net.cybetec.devtools.pairing

import kotlinx.coroutines.runBlocking
import net.cybetec.devtools.pairing.auth.GoogleAuthConfig
import net.cybetec.devtools.pairing.auth.GoogleSignIn
import net.cybetec.devtools.stubs.android.StandInCredentialManager
import net.cybetec.devtools.stubs.backend.StandInBackend.DEMO_EMAIL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCredentialManager::class])
class GoogleSignInTest {

    @Test
    fun shippedConfigurationIsNotConfigured() = runBlocking {
        val kit = PairingTestKit()
        assertFalse(GoogleAuthConfig.fromBuildConfig().isConfigured)
        val e = runCatching { GoogleSignIn(GoTrueClient(), kit.installer, GoogleAuthConfig.fromBuildConfig()).signIn(kit.app) }
        // assertSame because NotConfigured is a single object, so that exact instance must be the
        // failure carried by the result.
        assertSame(GoogleSignIn.GoogleSignInException.NotConfigured, e.exceptionOrNull())
    }

    @Test
    fun configuredSignInRunsThroughCredentialManagerAndTheIdTokenGrantThenPairs() = runBlocking {
        val kit = PairingTestKit()
        val google = GoogleSignIn(GoTrueClient(), kit.installer, GoogleAuthConfig("standin-web-client.apps.example"))

        // The credential supplied through the shadow resolves to the demo user, with Demo User as
        // display name.
        val session = google.signIn(kit.app)

        assertEquals(DEMO_EMAIL, session.email)
        assertEquals("Demo User", session.displayName)
        assertEquals(session.userId, kit.sessionStore.read()?.userId)
        // The installed session stores AuthProvider.GOOGLE's wire string as its provider.
        assertEquals(AuthProvider.GOOGLE.wire, kit.sessionStore.read()?.authProvider)
        kit.pairing.pair("1.0", "1")
        assertTrue(kit.jwtStore.isPaired())
    }
}
