package net.cybetec.devtools.core.realtime

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The realtime connection contract.
 *
 * Device topic name uses the **lowercase** device UUID.
 */
interface RealtimeClient {
    /**
     * A StateFlow always holds a value, so readers get the current state at once.
     */
    val connection: StateFlow<RealtimeConnectionState>
    val controlEvents: SharedFlow<ControlEvent>

    /** Connect to the realtime backend for the given device. */
    suspend fun connect(deviceUuid: String)

    /** Orderly leave + disconnect. */
    suspend fun disconnect()

    /** Track presence payload on the connected device topic. */
    suspend fun trackPresence(payload: PresencePayload)

    companion object {
        // Example: "AB-12" becomes "device:ab-12". lowercase() ignores the device locale, so the
        // topic name is the same on every device.
        fun lowercaseDeviceTopic(uuid: String): String = "device:${uuid.lowercase()}"
    }
}
