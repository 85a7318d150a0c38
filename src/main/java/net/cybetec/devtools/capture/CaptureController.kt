package net.cybetec.devtools.capture

import android.content.Context
import androidx.core.content.ContextCompat
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.cybetec.devtools.capture.tun.CybetecVpnService
import net.cybetec.devtools.core.identity.CredentialStore
import net.cybetec.devtools.core.identity.DeviceIdentity
import net.cybetec.devtools.core.realtime.RealtimeClient
import net.cybetec.devtools.core.realtime.RealtimeConnectionState
import net.cybetec.devtools.data.DeviceStatusRow
import net.cybetec.devtools.data.Iso8601
import net.cybetec.devtools.data.SupabaseRestClient
import net.cybetec.devtools.notify.CaptureActivityState
import net.cybetec.devtools.notify.ConnectionMode

/**
 * Capture lifecycle glue: starts and stops the VPN service, promotes the capture mode once the session is
 * established, and reports the device status through a periodic heartbeat. The [CaptureSessionStore] holds the state.
 */
class CaptureController(
    private val appContext: Context,
    private val store: CaptureSessionStore,
    private val rest: SupabaseRestClient,
    private val identity: DeviceIdentity,
    private val credentials: CredentialStore,
    realtime: RealtimeClient,
    private val scope: CoroutineScope,
) {
    val mode: StateFlow<CaptureMode> = store.mode
    val entriesCaptured: StateFlow<Int> = store.count
    val online: StateFlow<Boolean> = store.online

    private var establishWatch: Job? = null
    private var heartbeatJob: Job? = null

    init {
        // Mirror the realtime connection state into the store's online flag.
        scope.launch {
            realtime.connection.collect { s ->
                store.setOnline(s == RealtimeConnectionState.CONNECTED)
            }
        }
    }

    /** Start capture: start the VPN service (OFF→CONNECTING) and arm the establish watch (CONNECTING→CAPTURING). */
    fun start() {
        // A second start() while capture is already active does nothing, so the session count and
        // the heartbeat are not reset.
        if (store.isCaptureActive()) return
        store.resetSession()
        store.setMode(CaptureMode.CONNECTING)
        ContextCompat.startForegroundService(appContext, CybetecVpnService.startIntent(appContext))
        armEstablishWatch()
        startHeartbeat()
    }

    /**
     * Tear down: stops the VPN service, sets the mode to OFF, stops the heartbeat and reports the device as offline.
     */
    fun stop() {
        if (!store.isCaptureActive()) return
        appContext.startService(CybetecVpnService.stopIntent(appContext))
        // Mode goes OFF before the watch is cancelled; promoteToCapturing's guard keeps it OFF
        // either way.
        store.setMode(CaptureMode.OFF)
        establishWatch?.cancel()
        establishWatch = null
        stopHeartbeat()
        // The heartbeat is stopped first, then one final offline row is sent; a failure to send it
        // is ignored.
        scope.launch { runCatching { rest.upsertDeviceStatus(statusRow(online = false, capturing = false)) } }
    }

    /** Current notification state derived from the store. */
    fun activityState(): CaptureActivityState =
        CaptureActivityState(store.mode.value.toConnectionMode(), identity.deviceName, store.count.value)

    /** Called when the service reports it is actually running. */
    fun onServiceRunningConfirmed() = store.reconcileServiceRunning(true)

    /**
     * Establish watch. Promotes CONNECTING→CAPTURING as soon as the first pair arrives, or at the latest after a
     * short grace period so a session without traffic still reaches CAPTURING.
     */
    private fun armEstablishWatch() {
        establishWatch?.cancel()
        // Read after resetSession(), so only pairs captured in this session count as the first
        // pair.
        val startCount = store.count.value
        establishWatch = scope.launch {
            // Promote as soon as the captured count rises above the starting value.
            val firstPair = launch {
                store.count.first { it > startCount }
                promoteToCapturing()
            }
            // Fallback deadline: with no traffic, the mode still reaches CAPTURING 1.5 s after
            // start().
            delay(ESTABLISH_GRACE_MS)
            promoteToCapturing()          // best-effort CONNECTING→CAPTURING at the deadline
            firstPair.cancel()
        }
    }

    private fun promoteToCapturing() {
        // Acts only from CONNECTING, so a late or repeated promotion never overrides OFF after
        // stop() and a second call is harmless.
        if (store.mode.value == CaptureMode.CONNECTING) store.setMode(CaptureMode.CAPTURING)
    }

    /** Device status heartbeat: every 30s while capturing, every 60s otherwise. */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                val capturing = store.mode.value == CaptureMode.CAPTURING
                // The capturing flag is read once per round, so the reported row and the next
                // interval agree. Upsert failures are swallowed so the loop keeps running.
                runCatching { rest.upsertDeviceStatus(statusRow(credentials.isPaired(), capturing)) }
                // Reports every 30 s while capturing and every 60 s otherwise, including while
                // still CONNECTING.
                delay(if (capturing) 30_000L else 60_000L)
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun statusRow(online: Boolean, capturing: Boolean) = DeviceStatusRow(
        deviceUuid = identity.deviceUuid,
        deviceOnline = online,
        lastSeenAt = Iso8601.emitPlain(Instant.now()),
        vpnState = if (capturing) "connected" else "disconnected",
        source = if (capturing) "vpn" else "off",
    )

    private companion object {
        const val ESTABLISH_GRACE_MS = 1_500L
    }
}

private fun CaptureMode.toConnectionMode(): ConnectionMode = when (this) {
    CaptureMode.OFF -> ConnectionMode.OFF
    CaptureMode.CONNECTING -> ConnectionMode.CONNECTING
    // CAPTURING is shown as VPN in the notification.
    CaptureMode.CAPTURING -> ConnectionMode.VPN
}
