package net.cybetec.devtools.data

/** Heartbeat cadence + forwarding-source constants. */
object HeartbeatCadence {
    /** Heartbeat interval while the app is in the foreground. */
    const val FOREGROUND_INTERVAL_MS: Long = 60_000L
    /** Heartbeat interval while the VPN forwarding service is running. */
    const val VPN_INTERVAL_MS: Long = 30_000L
    /** Forwarding source: PAC. */
    const val SOURCE_PAC: String = "pac"
    /** Forwarding source: the Android VPN. */
    const val SOURCE_VPN: String = "vpn"
    /** Forwarding source: nothing forwarding. */
    const val SOURCE_OFF: String = "off"
    /** VPN state: the tunnel is up. */
    const val VPN_STATE_CONNECTED: String = "connected"
    /** VPN state: the tunnel is down. */
    const val VPN_STATE_DISCONNECTED: String = "disconnected"

    /** Re-stamp the last forward time at most this often while the VPN pumps traffic. */
    const val VPN_ACTIVITY_REFRESH_MS: Long = 20_000L

    /** Reported `online = false` when the last beat is older than this. */
    const val ONLINE_STALENESS_MS: Long = 120_000L
}
