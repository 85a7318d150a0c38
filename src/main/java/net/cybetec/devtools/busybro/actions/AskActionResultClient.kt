/*
 * Sends the user's confirm or reject decision for one action card and maps the JSON reply to a
 * Result that carries the card's new state. The request runs on Dispatchers.IO. HTTP, transport
 * and parse failures all reach the caller as ActionResultException, so one catch covers them.
 */
package net.cybetec.devtools.busybro.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import net.cybetec.devtools.busybro.sse.stringOrNull
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.BackendSettings
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts the user's confirm/reject decision on an action card to the `busybro-action-result` function. */
class AskActionResultClient(
    private val baseUrl: String = BackendSettings.baseUrl,
    private val http: OkHttpClient = BackendHttp.client,
) {
    /**
     * wire is the exact string placed in the request's decision field.
     */
    enum class Decision(val wire: String) { ACCEPT("accept"), REJECT("reject") }

    /** The server's verdict: the card's state now, the tool it ran, and its outcome note. */
    data class Result(
        val effectiveState: CardState,
        val action: String,
        val note: String?,
        val connectionType: String?,
    )

    /** Throws only [ActionResultException]. */
    suspend fun submit(actionId: String, decision: Decision, bearerToken: String): Result = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("action_id", actionId)
            put("decision", decision.wire)
        }.toString().toRequestBody(BackendHttp.JSON)
        val request = Request.Builder()
            .url("$baseUrl/functions/v1/busybro-action-result")
            .header("apikey", BackendSettings.anonKey)
            .header("Authorization", "Bearer $bearerToken")
            .post(body)
            .build()
        try {
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A non-2xx status keeps its code in the exception, which lets isUnauthorized
                // detect a 401.
                if (!resp.isSuccessful) throw ActionResultException(resp.code, "Couldn't apply that (HTTP ${resp.code}).")
                val obj = Json.parseToJsonElement(text).jsonObject
                // Missing or non-string fields do not fail: state then goes through fromWire as an
                // empty string and reads as PENDING, and a missing action becomes an empty string.
                Result(
                    effectiveState = CardState.fromWire(obj.stringOrNull("state").orEmpty()),
                    action = obj.stringOrNull("action").orEmpty(),
                    note = obj.stringOrNull("note"),
                    connectionType = obj.stringOrNull("connection_type"),
                )
            }
        } catch (e: ActionResultException) {
            // Rethrown as it is, so the catch-all below doesn't replace the HTTP status with 0.
            throw e
        } catch (e: Exception) {
            // Everything else, including I/O errors and a reply that is not a JSON object, is
            // reported with status 0.
            throw ActionResultException(0, "Couldn't reach BusyBro — try again.", e)
        }
    }
}
