/*
 * Reads the store on every call and copies its uuid and token into a snapshot, giving null when
 * the store has nothing.
 */
package net.cybetec.devtools.notify

import net.cybetec.devtools.data.DeviceJwtStore

/** Adapts [DeviceJwtStore] to [DeviceTokenSource]. */
class JwtStoreTokenSource(private val store: DeviceJwtStore) : DeviceTokenSource {
    override fun snapshot(): DeviceTokenSnapshot? =
        store.read()?.let { DeviceTokenSnapshot(it.deviceUuid, it.token) }
}
