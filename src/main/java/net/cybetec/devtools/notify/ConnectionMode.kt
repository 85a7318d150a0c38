/*
 * Maps connection states to and from wire strings; only VPN and PAC count as capturing.
 */
package net.cybetec.devtools.notify

enum class ConnectionMode(val wire: String) {
    OFF("off"),
    VPN("vpn"),
    PAC("pac"),
    CONNECTING("connecting"),
    DISCONNECTING("disconnecting");

    val isCapturing: Boolean get() = this == VPN || this == PAC

    companion object {
        /**
         * Any unknown or null string falls back to OFF.
         */
        fun fromWire(source: String?): ConnectionMode = entries.firstOrNull { it.wire == source } ?: OFF
    }
}
