package net.cybetec.devtools.realtime.decode

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

import net.cybetec.devtools.core.realtime.ControlEvent
import net.cybetec.devtools.realtime.channel.ChannelRole
import net.cybetec.devtools.realtime.wire.PhoenixMessage

/**
 * Decodes Realtime control-channel frames into [ControlEvent].
 *
 * Two frame shapes are handled:
 *
 * - `event: "broadcast"` — an envelope `{ event: <name>, payload: <inner> }`, decoded per channel role.
 * - `event: "postgres_changes"` — a database-change signal whose `data.table` selects the event.
 *
 * Returns `null` for frames without a handler so the listener ignores them.
 */
object ControlEventDecoder {
    /**
     * Dispatch is on the frame's own event name; any event other than these two yields null.
     */
    fun decode(role: ChannelRole, message: PhoenixMessage): ControlEvent? = when (message.event) {
        "broadcast" -> decodeBroadcast(role, message.topic, message.payload)
        "postgres_changes" -> decodePostgresChanges(message.payload)
        else -> null
    }

    private fun decodeBroadcast(role: ChannelRole, topic: String, envelope: JsonObject): ControlEvent? {
        // A broadcast without a string `event` name is dropped. A missing name, JSON null or
        // non-primitive name all give null here.
        val name = envelope.str("event") ?: return null
        // Inner payload: prefer the wrapped `payload`, falling back to the envelope.
        val inner = (envelope["payload"] as? JsonObject) ?: envelope
        // This `when` has no else branch, so adding a ChannelRole fails to compile until it is
        // routed here.
        return when (role) {
            ChannelRole.DEVICE -> decodeDeviceBroadcast(name, inner)
            ChannelRole.SETTINGS_GLOBAL -> decodeGlobalBroadcast(name)
            ChannelRole.PROFILE -> decodeProfileBroadcast(name, topic, inner)
            ChannelRole.PROXY_CONTROL -> decodeProxyControlBroadcast(name, inner)
            // No device-side handler for these roles.
            ChannelRole.DEVICES_ALL, ChannelRole.I18N_CATALOG -> null
        }
    }

    /** Per-device commands on the device channel. */
    private fun decodeDeviceBroadcast(name: String, p: JsonObject): ControlEvent? = when (name) {
        "UPDATE" -> ControlEvent.DeviceRenamed((p["record"] as? JsonObject)?.str("name"))
        "unpair" -> ControlEvent.Unpair
        "vpn-on" -> ControlEvent.VpnOn
        "open-sheet" ->
            ControlEvent.OpenSheet(sheet = p.str("sheet").orEmpty(), open = p.flexBool("open") ?: true)
        "request-app-state" -> ControlEvent.RequestAppState
        "breakpoint-continue" -> p.breakpointContinue()
        "live-activity-message" ->
            ControlEvent.LiveActivityMessage((p["record"] as? JsonObject)?.str("message"))
        "vpn-off" -> ControlEvent.VpnOff
        "resend-request" -> p.resendRequest()
        // `settings-updated` on the device channel maps to a non-device settings refresh.
        "settings-updated" -> ControlEvent.SettingsChanged(device = false)
        else -> null
    }

    /** Global settings channel: only `settings-invalidated` is handled. */
    private fun decodeGlobalBroadcast(name: String): ControlEvent? = when (name) {
        "settings-invalidated" -> ControlEvent.SettingsChanged(device = false)
        else -> null
    }

    /** Profile broadcast on `profile:<userId>`; the user id comes from the topic or the record. */
    private fun decodeProfileBroadcast(name: String, topic: String, p: JsonObject): ControlEvent? {
        if (name != "UPDATE") return null
        // The topic wins: "profile:abc" gives "abc". With no "profile:" prefix, or nothing after
        // it, the id falls back to `record.id`, then `record.user_id`. If `record` is an object
        // without either key, it does not fall back to the envelope; all misses give "".
        val userId = topic.substringAfter("profile:", missingDelimiterValue = "")
            .ifEmpty { (p["record"] as? JsonObject).let { it ?: p }.let { it.str("id") ?: it.str("user_id") } }
            .orEmpty()
        return ControlEvent.ProfileChanged(userId)
    }

    /** Breakpoint and resend frames on the proxy control channel. */
    private fun decodeProxyControlBroadcast(name: String, p: JsonObject): ControlEvent? = when (name) {
        "breakpoint-continue" -> p.breakpointContinue()
        "resend-request" -> p.resendRequest()
        else -> null
    }

    /** `postgres_changes` → the changed table's settings signal. */
    private fun decodePostgresChanges(payload: JsonObject): ControlEvent? {
        val data = payload["data"] as? JsonObject ?: return null
        // A missing, null or unlisted table yields null rather than a settings refresh.
        return when (data.str("table")) {
            "settings_device" -> ControlEvent.SettingsChanged(device = true)
            "settings_global" -> ControlEvent.SettingsChanged(device = false)
            else -> null
        }
    }

    /**
     * camelCase `requestId` wins over `request_id`, and both missing give "". `abort` defaults to
     * false when absent or unparseable.
     */
    private fun JsonObject.breakpointContinue(): ControlEvent.BreakpointContinue =
        ControlEvent.BreakpointContinue(
            requestId = str("requestId") ?: str("request_id").orEmpty(),
            rawHttp = str("rawHttp"),
            abort = flexBool("abort") ?: false,
        )

    /**
     * `request` is passed through as the raw JSON element and is null when the key is absent.
     */
    private fun JsonObject.resendRequest(): ControlEvent.ResendRequest =
        ControlEvent.ResendRequest(requestId = str("requestId") ?: str("request_id").orEmpty(), request = this["request"])

    /**
     * Null for a missing key, JSON null or an object/array. Numbers and booleans come back as
     * their text, e.g. 5 gives "5".
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /** Accepts a JSON boolean or its "true"/"false" string form (case-insensitive). */
    private fun JsonObject.flexBool(key: String): Boolean? {
        val p = this[key] as? JsonPrimitive ?: return null
        p.booleanOrNull?.let { return it }
        // Values neither parse accepts, such as "1" or "yes", yield null so the caller's default
        // applies.
        return when (p.contentOrNull?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }
}
