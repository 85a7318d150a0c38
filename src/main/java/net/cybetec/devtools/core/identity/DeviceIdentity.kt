package net.cybetec.devtools.core.identity

/** Per-install device identity + display name. */
interface DeviceIdentity {
    /**
     * Its case is not fixed here; the realtime topic name lowercases it.
     */
    val deviceUuid: String
    var deviceName: String
}
