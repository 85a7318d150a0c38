package net.cybetec.devtools.capture.tun

/** Why a capture session ended; [wire] is the reason's serialized code. */
enum class VpnStopReason(val wire: String) {
    /** The user stopped the capture. */
    USER_INITIATED("user_initiated"),
    /**
     * The wire strings are the serialized form. Keep them stable even if constant names change.
     */
    REVOKED("revoked"),
    /** Another VPN took over. */
    SUPERSEDED("superseded"),
    NO_NETWORK("no_network"),
    NETWORK_CHANGE("network_change"),
    SLEEP("sleep"),
    APP_UPDATE("app_update"),
    PROVIDER_FAILED("provider_failed"),
    OTHER("other"),
}
