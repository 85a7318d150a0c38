package net.cybetec.devtools.ui.editors.model

/**
 * Seam over the device directory. The device picker / manager read
 * through this interface; the platform layer supplies the implementation.
 */
interface DeviceDirectory {
    /** This instance's own device UUID. */
    val currentDeviceUuid: String?

    /** Owned-device list. */
    suspend fun list(): DeviceListResult

    /**
     * Both calls suspend, so they must run from a coroutine. The Boolean reports the outcome.
     */
    suspend fun rename(uuid: String, name: String): Boolean

    suspend fun unpair(uuid: String): Boolean
}
