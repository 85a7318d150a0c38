package net.cybetec.devtools.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One `device_status` row, upserted by the capture heartbeat (keyed by `device_uuid`). */
@Serializable
data class DeviceStatusRow(
    @SerialName("device_uuid") val deviceUuid: String,
    @SerialName("online") val deviceOnline: Boolean,
    @SerialName("last_heartbeat_at") val lastSeenAt: String,
    /** `connected` / `disconnected` ([HeartbeatCadence.VPN_STATE_CONNECTED]). */
    @SerialName("vpn_state") val vpnState: String,
    /** The forwarding source: `vpn` / `pac` / `off` ([HeartbeatCadence.SOURCE_VPN]). */
    @SerialName("source") val source: String,
)
