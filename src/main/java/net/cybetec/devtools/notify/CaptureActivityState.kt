/*
 * Immutable snapshot that drives the notification: mode, device name, counters and an optional
 * note. Capture status is derived from the mode.
 */
package net.cybetec.devtools.notify

/** Snapshot of what the foreground-service notification should describe. */
data class CaptureActivityState(
    val mode: ConnectionMode,
    val deviceName: String,
    val entriesCaptured: Int = 0,
    val requestsPerSec: Double = 0.0,
    val note: String? = null,
) {
    /**
     * Computed on each read from mode, so it cannot drift from it.
     */
    val isCapturing: Boolean get() = mode.isCapturing

    companion object {
        /**
         * OFF with zero counters and no note.
         */
        fun idle(deviceName: String): CaptureActivityState =
            CaptureActivityState(mode = ConnectionMode.OFF, deviceName = deviceName)
    }
}
