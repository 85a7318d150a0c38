package net.cybetec.devtools.control.connection

/**
 * Resolve + compare the current connection type reported to `settings_device.connection_type`.
 * Pure; [ConnectionTypeReporter] feeds it the connection facts and upserts the value this returns
 * when it warrants a write.
 */
internal object ConnectionTypeReport {

    /**
     * wire is the lowercase value stored in connection_type and compared in valueToWrite.
     */
    enum class ActiveMode(val wire: String) {
        VPN("vpn"),
        PAC("pac"),
    }

    /** The mode to report: VPN wins over PAC; null when neither holds. */
    fun resolveActiveMode(vpnConnected: Boolean, pacRoutingThroughUs: Boolean): ActiveMode? =
        when {
            // Checked first, so VPN wins when both flags are true.
            vpnConnected -> ActiveMode.VPN
            pacRoutingThroughUs -> ActiveMode.PAC
            else -> null
        }

    /** The value to write, or null = no write: no mode known, or [configured] (compared
     *  case-insensitively) already equals it. */
    fun valueToWrite(activeMode: ActiveMode?, configured: String?): String? {
        // No mode means no write, so a stored value is never cleared.
        val mode = activeMode?.wire ?: return null
        // Example: configured "VPN" with mode VPN gives null; configured "pac" with mode VPN gives
        // "vpn".
        return if (configured?.lowercase() == mode) null else mode // already reported: nothing to write
    }
}
