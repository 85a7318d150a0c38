/*
 * Builds the pairing objects over one Robolectric context, sharing a single session store, ring
 * and IdentityEventBus between the installer and the pairing service, so every test sees the same
 * state from each side. signIn runs the password grant and installs the result, the step that
 * pairing and sign-out tests start from.
 */
package net.cybetec.devtools.pairing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import net.cybetec.devtools.data.DeviceJwtStore
import net.cybetec.devtools.pairing.ring.EncryptedPrefsRingBacking
import net.cybetec.devtools.pairing.ring.SessionInstaller
import net.cybetec.devtools.pairing.ring.SessionRingStore
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.backend.StandInBackend

/** The pairing objects as AppGraph builds them, over a fresh Robolectric app and the stand-in backend. */
class PairingTestKit {
    /**
     * Property initializers run after this block in declaration order, so the keystore and backend
     * are ready before DeviceJwtStore and the encrypted ring backing are built.
     */
    init {
        AndroidKeyStoreStandIn.install()
        StandInBackend.ensureStarted()
    }

    val app: Context = ApplicationProvider.getApplicationContext()
    val events = IdentityEventBus()
    val jwtStore = DeviceJwtStore(app)
    val sessionStore = UserSessionStore(app)
    val ring = SessionRingStore(EncryptedPrefsRingBacking(app))
    val installer = SessionInstaller(sessionStore, ring, events)
    val pairing = DevicePairingService(jwtStore, sessionStore)

    /** AppViewModel.signInAndPair's sign-in half: password grant, then install. */
    fun signIn(email: String, password: String): UserSession {
        val tokens = GoTrueClient().signInWithPassword(email, password)
        // A missing user id becomes an empty string and a missing email falls back to the one
        // signed in with; expiry is now plus expires_in seconds.
        val session = UserSession(
            tokens.access_token, tokens.refresh_token, tokens.user?.id ?: "", tokens.user?.email ?: email,
            Instant.now().plusSeconds(tokens.expires_in),
        )
        installer.install(session)
        return session
    }
}
