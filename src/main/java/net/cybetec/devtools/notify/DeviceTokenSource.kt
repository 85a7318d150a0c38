package net.cybetec.devtools.notify

/**
 * Queried on every registration, so a re-pair is seen without restart.
 */
interface DeviceTokenSource {
    /** Null when the device is not yet paired. */
    fun snapshot(): DeviceTokenSnapshot?
}
