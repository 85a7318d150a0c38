package net.cybetec.devtools.core.realtime

import kotlinx.serialization.json.JsonElement

/**
 * Inbound commands from the backend, pre-parsed into a closed sealed type so
 * platform handlers are exhaustive `when`s.
 */
sealed interface ControlEvent {
    /**
     * open defaults to true, so OpenSheet(sheet) means open; false means close.
     */
    data class OpenSheet(val sheet: String, val open: Boolean = true) : ControlEvent
    /** [device] is true when this device's own settings row changed, false for the global settings. */
    data class SettingsChanged(val device: Boolean = false) : ControlEvent
    data object RequestAppState : ControlEvent
    data object VpnOn : ControlEvent
    data object VpnOff : ControlEvent
    data class ResendRequest(val requestId: String, val request: JsonElement? = null) : ControlEvent
    /**
     * Nothing here stops abort and rawHttp from both being set, so handlers must decide which
     * wins.
     */
    data class BreakpointContinue(val requestId: String, val rawHttp: String? = null, val abort: Boolean = false) : ControlEvent
    /** [name] is the renamed row's new name, null when the frame carries none. */
    data class DeviceRenamed(val name: String? = null) : ControlEvent
    data object Unpair : ControlEvent
    data class ProfileChanged(val userId: String) : ControlEvent
    data class LiveActivityMessage(val message: String?) : ControlEvent
}
