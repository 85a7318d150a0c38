package net.cybetec.devtools.data

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking PostgREST writes made with the device JWT from [jwtStore]: the live-log entry
 * rows (`traffic_log_entries`), the `device_status` heartbeat and the device's platform stamp.
 *
 * Without a valid (unexpired) JWT a call throws [NotPairedException] and sends nothing. A 401
 * clears the stored credentials and throws [DeviceJwtRejectedException]; any other non-2xx throws
 * [SupabaseHttpException] with the error body; a transport failure throws its IOException.
 */
class SupabaseRestClient(private val jwtStore: DeviceJwtStore) {

    /** Inserts [rows] in one request (one JSON array). */
    internal fun insertEntries(rows: List<EntryRow>) {
        val body = cybetecJson.encodeToString(ListSerializer(EntryRow.serializer()), rows)
        send(post("traffic_log_entries", body, "return=minimal"))
    }

    /** Patches the entry row of [requestId] with a newer timestamp and payload. */
    internal fun updateEntry(requestId: String, body: EntryUpdateBody) {
        val json = cybetecJson.encodeToString(EntryUpdateBody.serializer(), body)
        send(builder("traffic_log_entries?request_id=eq.$requestId", "return=minimal").patch(json.toRequestBody(BackendHttp.JSON)).build())
    }

    /** Upserts this device's `device_status` row (one per `device_uuid`). */
    fun upsertDeviceStatus(row: DeviceStatusRow) {
        val body = cybetecJson.encodeToString(ListSerializer(DeviceStatusRow.serializer()), listOf(row))
        send(post("device_status?on_conflict=device_uuid", body, "resolution=merge-duplicates,return=minimal"))
    }

    /** Stamps `devices.platform = android` on the row of [deviceUuid]. */
    fun updateDevicePlatform(deviceUuid: String) {
        val body = buildJsonObject { put("platform", "android") }.toString()
        send(
            builder("devices?uuid=eq.${deviceUuid.lowercase()}", "return=minimal")
                .patch(body.toRequestBody(BackendHttp.JSON)).build(),
        )
    }

    private fun post(pathAndQuery: String, body: String, prefer: String): Request =
        builder(pathAndQuery, prefer).post(body.toRequestBody(BackendHttp.JSON)).build()

    private fun builder(pathAndQuery: String, prefer: String): Request.Builder {
        val creds = jwtStore.read()?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: throw NotPairedException()
        return Request.Builder()
            .url("${BackendSettings.baseUrl}/rest/v1/$pathAndQuery")
            .header("apikey", BackendSettings.anonKey)
            .header("Authorization", "Bearer ${creds.token}")
            .header("Prefer", prefer)
    }

    private fun send(request: Request) {
        BackendHttp.client.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) return
            if (resp.code == 401) {
                jwtStore.clear()
                throw DeviceJwtRejectedException()
            }
            throw SupabaseHttpException(resp.code, resp.body?.string().orEmpty())
        }
    }
}
