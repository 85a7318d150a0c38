package net.cybetec.devtools.notify

/** Clears this device's push token on the backend at sign-out or unpair. */
class PushTokenDeregister(
    private val tokenSource: DeviceTokenSource,
    private val sender: PushRpcSender,
) {
    /** Blocking; false when the device is not paired or the call failed. */
    fun deregisterCurrentDevice(): Boolean {
        val snapshot = tokenSource.snapshot() ?: return false
        return sender.send(PushRpc.ClearToken(snapshot.deviceUuid), snapshot.token)
    }
}
