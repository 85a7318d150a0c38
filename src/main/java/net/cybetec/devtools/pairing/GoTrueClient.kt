/*
 * Posts JSON to GoTrue's token and logout endpoints under the configured base URL. The three
 * sign-in and refresh methods encode their own request bodies and pass them to grant, which
 * decodes the answer as a TokenResponse. Logout calls post directly and ignores the reply. Every
 * request goes through post, which sets the anon key as apikey plus the given bearer and reads the
 * whole body. On any non-2xx status it throws GoTrueException, with a message taken from reason.
 */
package net.cybetec.devtools.pairing

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.BackendSettings
import net.cybetec.devtools.data.cybetecJson
import net.cybetec.devtools.pairing.auth.IdTokenGrant
import net.cybetec.devtools.pairing.refresh.TokenRefreshCall
import net.cybetec.devtools.pairing.signout.SignOutScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking client for GoTrue under `<baseUrl>/auth/v1`: the password, refresh-token and ID-token
 * grants and logout. A non-2xx answer throws [GoTrueException] carrying the server's reason.
 */
class GoTrueClient : TokenRefreshCall {

    fun signInWithPassword(email: String, password: String): TokenResponse =
        grant("password", cybetecJson.encodeToString(PasswordGrantBody.serializer(), PasswordGrantBody(email, password)))

    override fun refresh(refreshToken: String): TokenResponse =
        grant("refresh_token", cybetecJson.encodeToString(RefreshGrantBody.serializer(), RefreshGrantBody(refreshToken)))

    fun signInWithIdToken(provider: String, idToken: String, nonce: String): TokenResponse =
        grant("id_token", IdTokenGrant.encode(provider, idToken, nonce))

    /** Ends the session [accessToken] belongs to; [scope] local leaves the user's other sessions. */
    fun logout(accessToken: String, scope: SignOutScope) {
        post("logout?scope=${scope.wire}", "{}", accessToken)
    }

    /**
     * Grants use the anon key as bearer; a 2xx body that does not match TokenResponse makes
     * decodeFromString throw instead.
     */
    private fun grant(type: String, body: String): TokenResponse =
        cybetecJson.decodeFromString(TokenResponse.serializer(), post("token?grant_type=$type", body, BackendSettings.anonKey))

    private fun post(path: String, body: String, bearer: String): String {
        val request = Request.Builder()
            .url("${BackendSettings.baseUrl}/auth/v1/$path")
            .header("apikey", BackendSettings.anonKey)
            .header("Authorization", "Bearer $bearer")
            .post(body.toRequestBody(BackendHttp.JSON))
            .build()
        // use closes the response on both the return and the throw path. The body is read before
        // the status check, so the error path can extract a reason from it.
        BackendHttp.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw GoTrueException(response.code, reason(text))
            return text
        }
    }

    /** GoTrue's readable field (error_description, msg, message or error), else the body itself. */
    private fun reason(body: String): String {
        // A body that is not JSON, or is JSON but not an object, leaves obj null and so falls back
        // to the raw text.
        val obj = runCatching { cybetecJson.parseToJsonElement(body) as? JsonObject }.getOrNull()
        // Fields are tried in this order and the first non-null primitive wins:
        // {"msg":"a","error":"b"} gives a, while "Bad Gateway" gives the first 300 characters of
        // the body.
        return listOf("error_description", "msg", "message", "error")
            .firstNotNullOfOrNull { (obj?.get(it) as? JsonPrimitive)?.contentOrNull }
            ?: body.take(300)
    }
}
