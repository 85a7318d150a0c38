// Stand-in for GoTrue (/auth/v1), the device-pair and first-party-token functions, and Google's ID-token issuer.
package net.cybetec.devtools.stubs.backend

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

internal class Auth(private val b: Backend) {
    private data class User(val id: String, val email: String, val name: String?, val passwordHash: String?, val provider: String)
    private class Session(val id: String, val userId: String, val provider: String) { @Volatile var revoked = false }

    private val users = ConcurrentHashMap<String, User>()            // by lowercased e-mail
    private val sessions = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, String>()  // live refresh token → session id
    private val firstPartyJtis = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()
    private val issuer: String
    private val issuerJwt: Jwt
    private val accessTtl = System.getProperty("standin.access_ttl_seconds")?.toLongOrNull() ?: 3600L

    init {
        val doc = Json.parseToJsonElement(File(b.dir, "users.json").readText()).jsonObject
        (doc["users"] as JsonArray).map { it.jsonObject }.forEach {
            users[it.str("email")!!.lowercase()] = User(it.str("id")!!, it.str("email")!!, it.str("name"), it.str("password"), "email")
        }
        val iss = doc["id_token_issuer"]!!.jsonObject
        issuer = iss.str("iss")!!
        issuerJwt = Jwt(iss.str("hs256_key")!!.toByteArray())
    }

    /** Whether a user access token's session (and, for a first-party token, its jti) still stands. */
    fun isLive(claims: JsonObject): Boolean {
        val s = sessions[claims.str("session_id") ?: return false] ?: return false
        if (s.revoked) return false
        return claims.str("aud") != FIRST_PARTY || claims.str("jti") in firstPartyJtis
    }

    // ---- /auth/v1 ----------------------------------------------------------------------------

    fun handle(req: Req): MockResponse = when ("${req.method} ${req.path.removePrefix("/auth/v1")}") {
        "POST /token" -> when (req.param("grant_type")) {
            "password" -> password(req.json().jsonObject)
            "refresh_token" -> refresh(req.json().jsonObject)
            "id_token" -> idToken(req.json().jsonObject)
            else -> throw authError(400, "unsupported_grant_type", "grant_type must be password, refresh_token or id_token")
        }
        "POST /logout" -> logout(req)
        "GET /user" -> {
            val p = b.principal(req) as? Principal.User ?: throw authError(401, "bad_jwt", "missing or invalid user token")
            json(200, userJson(users.values.first { it.id == p.userId }))
        }
        else -> throw authError(404, "not_found", "no auth route ${req.method} ${req.path}")
    }

    private fun password(body: JsonObject): MockResponse {
        val user = users[body.str("email")?.trim()?.lowercase().orEmpty()]
        if (user?.passwordHash == null || !checkPassword(body.str("password").orEmpty(), user.passwordHash)) {
            throw authError(400, "invalid_grant", "Invalid login credentials", "invalid_credentials")
        }
        return json(200, issue(newSession(user, "email"), user))
    }

    /** Rotates: the presented refresh token is spent, a new one is issued in the same session. */
    private fun refresh(body: JsonObject): MockResponse {
        // The refresh token is removed on first use, so presenting it again fails at once, whereas
        // GoTrue by default still honours a just-rotated refresh token within a short reuse
        // interval.
        val sid = refreshTokens.remove(body.str("refresh_token").orEmpty())
            ?: throw authError(400, "invalid_grant", "Invalid Refresh Token: Refresh Token Not Found", "refresh_token_not_found")
        val s = sessions[sid]?.takeUnless { it.revoked } ?: throw authError(400, "invalid_grant", "Invalid Refresh Token: Session Revoked", "session_not_found")
        return json(200, issue(s, users.values.first { it.id == s.userId }))
    }

    /** Accepts an ID token minted by the Credential Manager stand-in (see README): signature, iss, exp and nonce checked. */
    private fun idToken(body: JsonObject): MockResponse {
        // The ID token is verified with one shared HS256 key read from users.json and its aud
        // claim is never checked, unlike GoTrue, which verifies Google ID tokens against Google's
        // published RS256 keys and the configured client ID.
        val claims = issuerJwt.verify(body.str("id_token").orEmpty())
            ?: throw authError(400, "invalid_grant", "Bad ID token: signature or expiry", "bad_oauth_callback")
        if (claims.str("iss") != issuer) throw authError(400, "invalid_grant", "Bad ID token: unknown issuer ${claims.str("iss")}")
        val nonce = body.str("nonce")
        if (claims.str("nonce") != null && (nonce == null || sha256Hex(nonce) != claims.str("nonce"))) {
            throw authError(400, "invalid_grant", "Passed nonce and nonce in id_token should either both exist or not.")
        }
        val email = claims.str("email") ?: throw authError(400, "invalid_grant", "ID token has no email")
        val provider = body.str("provider") ?: "google"
        val user = users.computeIfAbsent(email.lowercase()) { User(UUID.randomUUID().toString(), email, claims.str("name"), null, provider) }
        return json(200, issue(newSession(user, provider), user))
    }

    private fun logout(req: Req): MockResponse {
        val token = req.bearer() ?: throw authError(401, "no_authorization", "This endpoint requires a Bearer token")
        val claims = b.jwt.verify(token)?.takeIf { isLive(it) } ?: throw authError(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        val userId = claims.str("sub")
        val current = claims.str("session_id")
        sessions.values.filter { s ->
            s.userId == userId && when (req.param("scope") ?: "global") { "local" -> s.id == current; "others" -> s.id != current; else -> true }
        }.forEach { s -> s.revoked = true; refreshTokens.values.removeIf { it == s.id } }
        return MockResponse().setResponseCode(204)
    }

    private fun newSession(user: User, provider: String) =
        Session(UUID.randomUUID().toString(), user.id, provider).also { sessions[it.id] = it }

    private fun issue(s: Session, user: User): JsonObject {
        val now = Jwt.nowSeconds()
        val refresh = token(24)
        refreshTokens[refresh] = s.id
        val access = b.jwt.sign(buildJsonObject {
            put("iss", "${net.cybetec.devtools.data.BackendSettings.baseUrl}/auth/v1")
            put("sub", user.id); put("email", user.email); put("aud", "authenticated"); put("role", "authenticated")
            put("session_id", s.id); put("iat", now); put("exp", now + accessTtl)
            putJsonObject("app_metadata") { put("provider", s.provider) }
        })
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", accessTtl)
            put("expires_at", now + accessTtl); put("refresh_token", refresh); put("user", userJson(user))
        }
    }

    /**
     * Only id, email, aud, role and the provider and name metadata are returned, fewer fields than
     * GoTrue's user object, which also carries timestamps, identities and confirmation data.
     */
    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("email", u.email); put("aud", "authenticated"); put("role", "authenticated")
        putJsonObject("app_metadata") { put("provider", u.provider) }
        putJsonObject("user_metadata") { put("name", u.name) }
    }

    // ---- /functions/v1 -----------------------------------------------------------------------

    fun handleFunction(req: Req): MockResponse = when ("${req.method} ${req.path.removePrefix("/functions/v1/").removePrefix("/mcp/")}") {
        "POST device-pair" -> pair(req)
        "POST device-unpair" -> {
            val p = b.principal(req) as? Principal.Device ?: throw HttpError(401, fnError("not_paired", "device token required"))
            b.deleteDevice(p, p.uuid)
            MockResponse().setResponseCode(204)
        }
        "POST first-party-token" -> mintFirstParty(req)
        "DELETE first-party-token" -> {
            val p = userOf(req)
            firstPartyJtis.removeIf { jtiOwners[it] == p.userId }
            MockResponse().setResponseCode(204)
        }
        else -> b.files.handleFunction(req)
    }

    private val jtiOwners = ConcurrentHashMap<String, String>()

    private fun userOf(req: Req): Principal.User =
        b.principal(req) as? Principal.User ?: throw HttpError(401, fnError("not_signed_in", "a signed-in user token is required"))

    /** Pairs the device to the caller: one devices row per uuid, a fresh device JWT (the old one stops working). */
    private fun pair(req: Req): MockResponse {
        val p = userOf(req)
        val body = req.json().jsonObject
        val uuid = body.str("device_uuid") ?: throw HttpError(400, fnError("bad_request", "device_uuid is required"))
        return json(200, pairDevice(p.userId, uuid, body))
    }

    /** The devices row for [uuid] owned by [userId] with a fresh jti, and the PairResponse body with its device JWT. */
    fun pairDevice(userId: String, deviceUuid: String, body: JsonObject): JsonObject {
        val uuid = deviceUuid.lowercase()
        val jti = UUID.randomUUID().toString()
        val expires = Instant.now().plusSeconds(30L * 86400)
        val name = b.store.write {
            val existing = rows("devices").firstOrNull { it.str("uuid") == uuid }
            if (existing != null && existing.str("owner_user_id") != userId) {
                throw HttpError(403, fnError("owner_claim_denied", "device is owned by another account"))
            }
            val taken = rows("devices").filter { it.str("owner_user_id") == userId && it.str("uuid") != uuid }.mapNotNull { it.str("name")?.lowercase() }.toSet()
            val wanted = existing?.str("name") ?: body.str("name")?.trim()?.ifEmpty { null } ?: uuid.take(8)
            val finalName = generateSequence(1) { it + 1 }.map { if (it == 1) wanted else "$wanted ($it)" }.first { it.lowercase() !in taken }
            val row = buildJsonObject {
                put("uuid", uuid); put("owner_user_id", userId); put("name", finalName)
                put("model", body.str("model")); put("os", body.str("os")); put("os_version", body.str("os_version"))
                body["setup"]?.let { put("setup", it) }
                put("jti", jti); put("paired_at", nowIso()); put("last_seen_at", nowIso())
            }
            insert(Principal.Service, "devices", listOf(row), upsertOn = listOf("uuid"))
            finalName
        }
        val token = b.jwt.sign(buildJsonObject {
            put("sub", uuid); put("role", "device"); put("jti", jti); put("owner_user_id", userId)
            put("iat", Jwt.nowSeconds()); put("exp", expires.epochSecond)
        })
        return buildJsonObject {
            put("token", token); put("jti", jti); put("expires_at", expires.toString()); put("owner_user_id", userId)
            put("name", name); put("transferred", false); put("entries_reattributed", 0)
        }
    }

    /** The id of the user with [email]. */
    fun userId(email: String): String = users[email.lowercase()]?.id ?: throw IllegalArgumentException("no stand-in user $email")

    /** A short-lived first-party token for the signed-in user (same session; revoked with it). */
    private fun mintFirstParty(req: Req): MockResponse {
        val token = req.bearer() ?: throw HttpError(401, fnError("not_signed_in", "a signed-in user token is required"))
        val c = b.jwt.verify(token)?.takeIf { isLive(it) && it.str("aud") == "authenticated" }
            ?: throw HttpError(401, fnError("not_signed_in", "a signed-in user token is required"))
        val jti = UUID.randomUUID().toString()
        firstPartyJtis += jti
        jtiOwners[jti] = c.str("sub")!!
        val now = Jwt.nowSeconds()
        val fpt = b.jwt.sign(buildJsonObject {
            put("sub", c.str("sub")); put("email", c.str("email")); put("aud", FIRST_PARTY); put("role", "authenticated")
            put("session_id", c.str("session_id")); put("jti", jti); put("iat", now); put("exp", now + 900)
        })
        return json(200, buildJsonObject { put("access_token", fpt); put("token_type", "bearer"); put("expires_in", 900) })
    }

    // ---- /standin ----------------------------------------------------------------------------

    /** `POST /standin/google/id-token {email, aud, nonce, name?}`: what Google would hand Credential Manager. */
    fun handleStandIn(req: Req): MockResponse {
        if (req.method != "POST" || req.path != "/standin/google/id-token") throw HttpError(404, message("no route ${req.path}"))
        val body = req.json().jsonObject
        val now = Jwt.nowSeconds()
        val email = body.str("email") ?: throw HttpError(400, message("email is required"))
        return json(200, buildJsonObject {
            // The token is signed with the shared HS256 key rather than Google's RS256 keys, lasts
            // 600 seconds where Google's ID tokens last an hour, and its sub is a 21-character
            // SHA-256 hex prefix of the lowercased e-mail rather than Google's numeric account id.
            put("id_token", issuerJwt.sign(buildJsonObject {
                put("iss", issuer); put("sub", sha256Hex(email.lowercase()).take(21)); put("email", email); put("email_verified", true)
                put("name", body.str("name")); put("aud", body.str("aud")); put("nonce", body.str("nonce")); put("iat", now); put("exp", now + 600)
            }))
        })
    }

    private fun token(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.let { Jwt.b64(it) }

    companion object {
        const val FIRST_PARTY = "first-party"

        fun sha256Hex(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Checks `pbkdf2-sha256$<iterations>$<salt b64>$<hash b64>`. */
        fun checkPassword(password: String, stored: String): Boolean {
            val parts = stored.split('$')
            // Only the pbkdf2-sha256 format from users.json is accepted here, so a GoTrue-style
            // bcrypt hash never matches in this stub, while GoTrue itself stores and checks bcrypt
            // password hashes.
            if (parts.size != 4 || parts[0] != "pbkdf2-sha256") return false
            val expected = Base64.getDecoder().decode(parts[3])
            val spec = PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(parts[2]), parts[1].toInt(), expected.size * 8)
            return MessageDigest.isEqual(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, expected)
        }

        private fun authError(status: Int, error: String, description: String, code: String = error) = HttpError(status, buildJsonObject {
            put("error", error); put("error_description", description); put("code", code); put("msg", description)
        })

        fun fnError(code: String, text: String) = buildJsonObject { put("error", code); put("message", text) }
    }
}
