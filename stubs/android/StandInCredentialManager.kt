// Stand-in for the phone's Credential Manager service with a Google account on it: a Robolectric shadow of android.credentials.CredentialManager.
package net.cybetec.devtools.stubs.android

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import net.cybetec.devtools.data.BackendSettings
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Answers androidx.credentials' platform path (API 34+) as the account sheet would when the user
 * picks [account]: a Google ID-token credential whose `id_token` is minted for the request's
 * server client id and hashed nonce by the stand-in backend's issuer (`/standin/google/id-token`).
 * With no [account] it reports "no credential". Use with `@Config(shadows = [...])`.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class StandInCredentialManager {

    data class Account(val email: String, val name: String?)

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val picked = account
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        if (picked == null || option == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account")) }
            return
        }
        val google = GetGoogleIdOption.createFrom(option.credentialRetrievalData)
        val idToken = mintIdToken(picked, google.serverClientId, google.nonce)
        val data = GoogleIdTokenCredential.Builder().setId(picked.email).setIdToken(idToken).setDisplayName(picked.name).build().data
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }

    private fun mintIdToken(picked: Account, audience: String, nonce: String?): String {
        val body = buildJsonObject {
            put("email", picked.email); put("name", picked.name); put("aud", audience); put("nonce", nonce)
        }.toString()
        val request = Request.Builder().url("${BackendSettings.baseUrl}/standin/google/id-token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "id-token issuer: HTTP ${response.code}" }
            Json.parseToJsonElement(response.body!!.string()).jsonObject["id_token"]!!.jsonPrimitive.content
        }
    }

    companion object {
        /** The Google account the sheet offers; null when the device has none. */
        @JvmStatic
        var account: Account? = Account("demo@devtools.test", "Demo User")

        private val http = OkHttpClient.Builder().proxy(java.net.Proxy.NO_PROXY).build()
    }
}
