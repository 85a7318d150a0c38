package net.cybetec.devtools.ui

/**
 * The callback bundle [SettingsTab] hands to [SettingsScreen], grouped into one value so the
 * settings surface's parameter list stays small.
 */
data class SettingsActions(
    val onSignOut: () -> Unit,
    val onSignOutEverywhere: () -> Unit,
    val onSwitchAccount: (accountId: String) -> Unit,
    // Adds another account; null when the host doesn't provide this action.
    val onAddAccount: (() -> Unit)?,
    val onSetDecryptPump: (enabled: Boolean) -> Unit,
    val onInstallCa: () -> Unit,
    // Re-probes the root tier on demand.
    val onCheckRootTier: () -> Unit,
    val onInstallSystemCa: () -> Unit,
    val onAddSslHost: (hostname: String) -> Unit,
    val onRemoveSslHost: (hostname: String) -> Unit,
    // Start/stop packet capture.
    val onStartCapture: () -> Unit,
    val onStopCapture: () -> Unit,
)
