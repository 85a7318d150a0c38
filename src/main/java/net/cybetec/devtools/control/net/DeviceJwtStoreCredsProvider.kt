package net.cybetec.devtools.control.net

import java.time.Instant

import net.cybetec.devtools.data.DeviceJwtStore

/** Default [DeviceCredsProvider] backed by the [DeviceJwtStore]. */
class DeviceJwtStoreCredsProvider(private val store: DeviceJwtStore) : DeviceCredsProvider {
    override fun bearerToken(): String? {
        // No stored credentials yields null, the same as an expired token.
        val c = store.read() ?: return null
        // Defensive: never send a known-expired token.
        return if (c.expiresAt.isAfter(Instant.now())) c.token else null
    }
    /**
     * The device UUID is returned even when the stored token has expired or is missing.
     */
    override val deviceUuid: String get() = store.deviceUuid
}
