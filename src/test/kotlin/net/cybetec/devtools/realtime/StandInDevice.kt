/*
 * Gets a device JWT from StandInBackend's HTTP API in two calls: a password sign-in for the
 * built-in demo user, whose access token then authorizes a device-pair call for uuid.
 */
package net.cybetec.devtools.realtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.cybetec.devtools.data.BackendSettings
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Signs the stand-in's demo user in and pairs [uuid]; returns the device JWT. */
internal fun pairedDeviceJwt(uuid: String): String {
    // Every call carries the anon key as apikey, and a bearer goes in Authorization when given; a
    // non-2xx response fails with the path and status code.
    fun post(path: String, body: String, bearer: String? = null): String {
        val request = Request.Builder().url(BackendSettings.baseUrl + path).header("apikey", BackendSettings.anonKey)
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.string() }
    }
    // Reads one top-level field as text; a missing key throws.
    fun field(json: String, key: String) = Json.parseToJsonElement(json).jsonObject.getValue(key).jsonPrimitive.content
    val user = field(post("/auth/v1/token?grant_type=password", """{"email":"demo@devtools.test","password":"devtools-demo"}"""), "access_token")
    // The device is named t- plus the first eight characters of uuid; the returned token field is
    // the device JWT.
    return field(post("/functions/v1/device-pair", """{"device_uuid":"$uuid","name":"t-${uuid.take(8)}"}""", user), "token")
}
