package net.cybetec.devtools

import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.ui.traffic.model.Request
import net.cybetec.devtools.ui.traffic.model.TrafficStats

/** Everything the app's screens render, published by [AppViewModel]. */
data class AppUiState(
    /** False until the stores were read once: the spinner shows meanwhile. */
    val loaded: Boolean = false,
    val paired: Boolean = false,
    /** A sign-in or account switch is running. */
    val busy: Boolean = false,
    val deviceUuid: String = "",
    val deviceName: String = "",
    val signedInEmail: String? = null,
    val googleConfigured: Boolean = false,
    val accounts: List<AccountUi> = emptyList(),
    val decryptPumpEnabled: Boolean = false,
    val sslProxyDomains: List<String> = emptyList(),
    val captureMode: CaptureMode = CaptureMode.OFF,
    val captureCount: Int = 0,
    /** The realtime control plane is connected. */
    val online: Boolean = false,
    val entries: List<Request> = emptyList(),
    val stats: TrafficStats = TrafficStats(),
    val rootAvailable: Boolean = false,
    val systemCaTrusted: Boolean = false,
    /** The root / system-trust probe has answered. */
    val rootTierChecked: Boolean = false,
    val systemCaInstalling: Boolean = false,
    val systemCaMessage: String? = null,
    /** Newest first. */
    val statusLines: List<String> = emptyList(),
)
