package net.cybetec.devtools.ui.editors.model

/**
 * One of the four connection-mode badges plus an `UNKNOWN`
 * fallback. Each mode carries its badge label in [badge].
 *
 * The mode is computed from the triple `(source, vpnState,
 * connectionType)`.
 */
enum class ConnMode(
    val badge: String,
) {
    CDP(badge = "CDP"),
    GDP(badge = "GDP"),
    VPN(badge = "VPN"),
    PAC(badge = "PAC"),
    UNKNOWN(badge = "none"),
    ;

    companion object {
        /**
         * Resolve the mode from the status fields.
         *
         * - `source` is checked first.
         * - `vpnState = "connected"` also yields [VPN].
         * - `connectionType` is the last fallback; anything else
         *   degrades to [UNKNOWN].
         */
        fun resolve(
            source: String?,
            vpnState: String?,
            connectionType: String?,
        ): ConnMode {
            // All three inputs are compared case-insensitively. A null input never matches a mode.
            val mode = source?.lowercase()
            return when {
                mode == "gdp" -> GDP
                mode == "cdp" -> CDP
                // A "connected" vpnState beats a "pac" source and any connectionType. A "gdp" or
                // "cdp" source still wins over it.
                vpnState?.lowercase() == "connected" || mode == "vpn" -> VPN
                mode == "pac" -> PAC
                connectionType?.lowercase() == "pac" -> PAC
                connectionType?.lowercase() == "vpn" -> VPN
                else -> UNKNOWN
            }
        }
    }
}
