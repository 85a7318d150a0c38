package net.cybetec.devtools.realtime.presence

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import net.cybetec.devtools.core.realtime.PresencePayload

/**
 * Encodes [PresencePayload] into Realtime Presence frames: the `track` frame carrying
 * `device_uuid` and `source`, and the payload-less `untrack` frame.
 */
object PresencePayloadCodec {
    fun trackPayload(payload: PresencePayload): JsonObject = buildJsonObject {
        put("type", "presence")
        put("event", "track")
        // The device uuid is lowercased at the wire boundary.
        put(
            "payload",
            buildJsonObject {
                // lowercase() is locale-independent, so "AB12" is always sent as "ab12" whatever
                // the device locale.
                put("device_uuid", payload.deviceUuid.lowercase())
                put("source", payload.source)
            },
        )
    }

    /**
     * Untrack carries no `payload` key at all.
     */
    fun untrackPayload(): JsonObject = buildJsonObject {
        put("type", "presence")
        put("event", "untrack")
    }
}
