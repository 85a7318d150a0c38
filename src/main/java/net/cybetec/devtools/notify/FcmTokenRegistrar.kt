package net.cybetec.devtools.notify

import net.cybetec.devtools.data.Diag

/**
 * Registers the FCM registration token through a [PushRpc.SetToken] call,
 * passing the device token explicitly. The call is dispatched off the caller thread.
 * Testable seams: DeviceTokenSource (credentials), PushRpcSender (RPC),
 * PushDispatch (dispatch), env.
 */
class FcmTokenRegistrar(
    private val tokenSource: DeviceTokenSource,
    private val sender: PushRpcSender,
    private val bundleId: String = DEFAULT_BUNDLE_ID,
    private val env: String = "production",
    private val dispatch: PushDispatch = DefaultPushDispatch,
) {
    // Last token successfully registered; used to skip repeat registrations.
    @Volatile private var lastRegistered: String? = null

    /** Returns true if a registration was dispatched. */
    fun register(fcmToken: String): Boolean {
        if (fcmToken.isBlank()) return false
        // Re-read the live credentials on each call so a re-pair (new device uuid) is picked up.
        val snapshot = tokenSource.snapshot() ?: run {
            Diag.d("FCM token deferred — not yet paired"); return false
        }
        // Dedupe keys on the FCM token only, so a re-pair that keeps the same token needs reset()
        // before it is sent again.
        if (fcmToken == lastRegistered) return false
        dispatch.run {
            val ok = sender.send(
                PushRpc.SetToken(snapshot.deviceUuid, fcmToken, env, bundleId),
                snapshot.token,
            )
            // Only a successful send is recorded, so a failed send is retried on the next call.
            if (ok) {
                lastRegistered = fcmToken
                Diag.i("FCM token registered for device ${snapshot.deviceUuid}")
            }
        }
        // True means dispatched, not delivered; the send result only reaches the log.
        return true
    }

    /** Fetches the current FCM token, if available, and registers it. */
    fun refresh() {
        // A null token returns here, so nothing is dispatched.
        register(FcmToken.current() ?: return)
    }

    /**
     * Lets the next register resend an unchanged token.
     */
    fun reset() { lastRegistered = null }

    companion object {
        const val DEFAULT_BUNDLE_ID = "net.cybetec.devtools"
    }
}
