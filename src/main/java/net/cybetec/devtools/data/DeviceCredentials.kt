package net.cybetec.devtools.data

import java.time.Instant

/** The device JWT as issued at pairing: the token, its id, the device it names and its expiry. */
data class DeviceCredentials(
    val token: String,
    val jti: String,
    val deviceUuid: String,
    val expiresAt: Instant,
)
