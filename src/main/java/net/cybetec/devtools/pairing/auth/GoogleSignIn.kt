package net.cybetec.devtools.pairing.auth

import android.content.Context
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.pairing.AuthProvider
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.pairing.GoTrueException
import net.cybetec.devtools.pairing.UserSession
import net.cybetec.devtools.pairing.ring.SessionInstaller

/**
 * Launches the platform Google Sign-In sheet (Credential Manager) and exchanges
 * the resulting Google ID token for a GoTrue session, then installs the session
 * through the [SessionInstaller].
 *
 * The OAuth **web** client ID is used as the `serverClientId`.
 * The per-attempt raw nonce's SHA-256 rides in the Google request; the same raw
 * nonce is then sent to GoTrue together with the ID token.
 *
 * Every failure is a single readable [GoogleSignInException] (cancel, no
 * account, grant rejection).
 */
class GoogleSignIn(
    private val gotrue: GoTrueClient,
    private val installer: SessionInstaller,
    private val config: GoogleAuthConfig = GoogleAuthConfig(),
    private val credentialManagerProvider: (Context) -> CredentialManager =
        { CredentialManager.create(it) },
) {

    /**
     * Runs the full sign-in. [activityContext] MUST be an Activity context —
     * Credential Manager shows the account sheet relative to it. On success the
     * resulting [UserSession] is already installed.
     *
     * @throws GoogleSignInException.NotConfigured when [GoogleAuthConfig] is not configured.
     * @throws GoogleSignInException.Cancelled when the user dismisses the sheet.
     * @throws GoogleSignInException.NoCredential when no Google account is available.
     * @throws GoogleSignInException.Grant when GoTrue rejects the id_token.
     */
    suspend fun signIn(activityContext: Context): UserSession {
        if (!config.isConfigured) throw GoogleSignInException.NotConfigured

        val rawNonce = AuthNonce.make()
        // The raw nonce is made fresh for every attempt. Google receives only its SHA-256 hash,
        // and the raw value goes to GoTrue afterwards, so the two must come from this same call or
        // the grant is rejected.
        val hashedNonce = AuthNonce.sha256Hex(rawNonce)

        val googleOption = GetGoogleIdOption.Builder()
            .setServerClientId(config.webClientId)
            .setFilterByAuthorizedAccounts(false) // show all accounts, not just previously authorised
            .setNonce(hashedNonce)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()

        val credential: Credential = try {
            // The provider is called once per sign-in, which gives each attempt its own
            // CredentialManager bound to this Activity.
            credentialManagerProvider(activityContext)
                .getCredential(activityContext, request)
                .credential
        } catch (e: GetCredentialCancellationException) {
            throw GoogleSignInException.Cancelled
        } catch (e: NoCredentialException) {
            throw GoogleSignInException.NoCredential
        } catch (e: GetCredentialException) {
            // This catch must stay after the cancellation and no-credential catches. Both are
            // subclasses of GetCredentialException, so moving it up would report them as
            // CredentialError.
            Diag.w("google sign-in credential error", e)
            throw GoogleSignInException.CredentialError(e)
        }

        // A credential of another type, or a Google payload that fails to parse, yields null here
        // and ends as NoIdToken.
        val idToken = extractGoogleIdToken(credential) ?: throw GoogleSignInException.NoIdToken
        val displayName = extractDisplayName(credential)

        val tokens = try {
            // The token exchange is a network call, so it runs off the caller's dispatcher.
            withContext(Dispatchers.IO) {
                gotrue.signInWithIdToken(
                    provider = "google",
                    idToken = idToken,
                    nonce = rawNonce,
                )
            }
        } catch (e: GoTrueException) {
            // A null exception message becomes an empty detail string.
            throw GoogleSignInException.Grant(e.statusCode, e.message.orEmpty())
        }

        // Expiry is taken from the local clock when the response arrives. For example, expires_in
        // = 3600 gives now plus one hour. If the response has no user, userId becomes an empty
        // string.
        val session = UserSession(
            accessToken = tokens.access_token,
            refreshToken = tokens.refresh_token,
            userId = tokens.user?.id.orEmpty(),
            email = tokens.user?.email,
            expiresAt = Instant.now().plusSeconds(tokens.expires_in),
            displayName = displayName,
            authProvider = AuthProvider.GOOGLE.wire,
        )
        // The session is installed before it is returned, so the caller always receives a session
        // that is already active.
        installer.install(session)
        Diag.i("google sign-in ok userId=${session.userId} email=${session.email ?: "<none>"}")
        return session
    }

    /**
     * Unwraps the Google ID token from a `TYPE_GOOGLE_ID_TOKEN_CREDENTIAL`
     * custom credential (null if it is not one or cannot be parsed).
     */
    private fun extractGoogleIdToken(credential: Credential): String? = when {
        credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ->
            runCatching { GoogleIdTokenCredential.createFrom(credential.data).idToken }.getOrNull()
        else -> null
    }

    /** Best-effort display name for the account label (null if the credential carries none). */
    private fun extractDisplayName(credential: Credential): String? = when {
        // A blank display name is treated the same as a missing one.
        credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ->
            runCatching { GoogleIdTokenCredential.createFrom(credential.data).displayName }
                .getOrNull()?.takeIf { it.isNotBlank() }
        else -> null
    }

    /** A readable sign-in failure. */
    sealed class GoogleSignInException(message: String) : Exception(message) {
        data object NotConfigured :
            GoogleSignInException("Google Sign-In is not configured (set GOOGLE_WEB_CLIENT_ID at build time).")
        data object Cancelled : GoogleSignInException("Sign-in was cancelled.")
        data object NoCredential : GoogleSignInException("No Google account available on this device.")
        data object NoIdToken : GoogleSignInException("Google returned no ID token.")
        class CredentialError(cause: Throwable) :
            GoogleSignInException("Google Sign-In failed: ${cause.message}")
        class Grant(val statusCode: Int, detail: String) :
            GoogleSignInException("Sign-in rejected (HTTP $statusCode): $detail")
    }
}
