package net.cybetec.devtools.pairing.oauth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.BackendSettings
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Mints first-party access tokens with the signed-in session JWT as the bearer, and
 * caches them by `sub`. Per-user by construction: a cache hit is only valid for the
 * same `sub` as the current session.
 *
 * Transport is the injected [OkHttpClient], by default [BackendHttp.client].
 */
class FirstPartyTokenProvider(
    private val sessionBearerProvider: suspend () -> String?,
    private val mcpBaseUrl: String = MCP_BASE_URL,
    private val http: OkHttpClient = BackendHttp.client,
) {
    companion object {
        /** The MCP server; shipped pointing at the stand-in on this machine (backend.properties). */
        val MCP_BASE_URL: String = "${BackendSettings.baseUrl}/mcp/"
        private val json = Json { ignoreUnknownKeys = true }
    }

    class NoSessionException :
        Exception("Sign in to authorize this request.")

    class MintFailedException(val statusCode: Int) :
        Exception("Could not authorize (first-party-token HTTP $statusCode).")

    /**
     * Guards cachedSub and cachedToken across the whole check, mint and store.
     */
    private val mutex = Mutex()
    private var cachedSub: String? = null
    private var cachedToken: String? = null

    /**
     * Returns a first-party token. Cache hit when the cached token's `sub` equals the
     * current session's `sub`; otherwise re-mint.
     * Throws [NoSessionException] with no token when signed out.
     */
    suspend fun token(): String = mutex.withLock {
        val session = sessionBearerProvider()
        // Signing out also drops the cache.
        if (session.isNullOrEmpty()) {
            cachedToken = null
            cachedSub = null
            throw NoSessionException()
        }

        val sub = JwtPayload.sub(session)
        val cached = cachedToken
        if (cached != null && cachedSub == sub) {
            return@withLock cached
        }

        // Miss on sub mismatch: drop stale cache BEFORE any refresh so a failed mint
        // can never serve another signed-in user's bearer.
        cachedToken = null
        cachedSub = null

        // The blocking call runs on the IO dispatcher while the mutex is held, so concurrent
        // callers wait and then take the cache hit instead of minting again.
        val token = withContext(Dispatchers.IO) { mint(session) }
        // Reached only when mint returns; a thrown exception leaves the cache empty.
        cachedToken = token
        cachedSub = sub
        token
    }

    /** Drop the cache. */
    suspend fun invalidate() = mutex.withLock {
        cachedToken = null
        cachedSub = null
    }

    private fun mint(sessionBearer: String): String {
        // Trimmed so a base ending in one or more slashes still yields a single slash before
        // first-party-token.
        val base = mcpBaseUrl.trimEnd('/')
        val url = "$base/first-party-token"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $sessionBearer")
            .post(ByteArray(0).toRequestBody(null))
            .build()
        http.newCall(request).execute().use { response: Response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw MintFailedException(response.code)
            }
            // A malformed body, a non-object body, or a missing or non-primitive access_token all
            // become null and fail below.
            val accessToken = try {
                json.parseToJsonElement(bodyText)
                    .jsonObject["access_token"]
                    ?.jsonPrimitive
                    ?.content
            } catch (_: Throwable) {
                null
            }
            if (accessToken.isNullOrEmpty()) {
                // The status here was a success, e.g. 200, yet the exception still carries it.
                throw MintFailedException(response.code)
            }
            return accessToken
        }
    }
}
