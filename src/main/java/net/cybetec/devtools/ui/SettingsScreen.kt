/*
 * Builds the Settings and Account screen as one scrolling column of sections, each drawn from
 * AppUiState or AppSettings. None of the composables keeps local state. Every user action goes out
 * through a SettingsActions callback, or through onOpenEditor with an EditorRoute for drill-in
 * editors. Each section emits its rows straight into the parent Column rather than its own
 * container, so the parent's spacing applies between every row. The SSL section starts a root-tier
 * check when it enters composition, and SystemWideTrustBlock then renders the tier derived from
 * the resulting state flags.
 */
package net.cybetec.devtools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.AccountUi
import net.cybetec.devtools.AppUiState
import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.capture.root.DecryptTier
import net.cybetec.devtools.capture.root.DecryptTierState
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.EditorRoute
import net.cybetec.devtools.ui.editors.editorRouteSubtitle
import net.cybetec.devtools.ui.editors.editorRouteTitle
import net.cybetec.devtools.ui.editors.components.EditorNavRow
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader

/** Settings & Account screen. */
@Composable
fun SettingsScreen(
    state: AppUiState,
    settings: AppSettings,
    actions: SettingsActions,
    onOpenEditor: (EditorRoute) -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding in the chain, so the 20/16 dp padding sits inside the
    // scrolled content and scrolls with it. The 6 dp spacedBy gap applies to every row the section
    // composables emit, not only between sections.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(tOr("android.nav.settings", "Settings"), style = MaterialTheme.typography.headlineSmall)

        // Call order here is the on-screen order, because each section adds its children directly
        // to this Column.
        AccountSection(state, actions, onOpenEditor)
        SslDecryptionSection(state, actions, onOpenEditor)
        ConfigurationSection(settings, onOpenEditor)
        ConnectionSection(state, actions)
        AboutSection(state)

        // The 8 dp top padding adds to the column's 6 dp gap, giving 14 dp above the status log.
        StatusLog(state.statusLines, Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun ConfigurationSection(settings: AppSettings, onOpenEditor: (EditorRoute) -> Unit) {
    // Each navigation row takes a trailing slot that shows how many entries the matching
    // AppSettings collection holds.
    EditorSectionHeader(tOr("android.settings.configuration", "Traffic rules"))
    EditorNavRow(editorRouteTitle(EditorRoute.BLOCK_RULES), editorRouteSubtitle(EditorRoute.BLOCK_RULES), { onOpenEditor(EditorRoute.BLOCK_RULES) }) {
        CountText(settings.blockRules.size)
    }
    EditorNavRow(editorRouteTitle(EditorRoute.SCRIPTS), editorRouteSubtitle(EditorRoute.SCRIPTS), { onOpenEditor(EditorRoute.SCRIPTS) }) {
        CountText(settings.scripts.size)
    }
    EditorNavRow(editorRouteTitle(EditorRoute.BREAKPOINTS), editorRouteSubtitle(EditorRoute.BREAKPOINTS), { onOpenEditor(EditorRoute.BREAKPOINTS) }) {
        // Request and response breakpoint patterns share one row, so the count is their sum: 2
        // request plus 3 response patterns shows 5.
        CountText(settings.breakpointRequestPatterns.size + settings.breakpointResponsePatterns.size)
    }
    EditorNavRow(editorRouteTitle(EditorRoute.PAUSED_DOMAINS), editorRouteSubtitle(EditorRoute.PAUSED_DOMAINS), { onOpenEditor(EditorRoute.PAUSED_DOMAINS) }) {
        CountText(settings.pausedDomains.size)
    }
    SectionDivider()
}

@Composable
private fun CountText(count: Int) {
    // The count is shown as a bare number, so an empty collection reads "0" rather than hiding the
    // badge.
    Text(count.toString(), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun AccountSection(state: AppUiState, actions: SettingsActions, onOpenEditor: (EditorRoute) -> Unit) {
    EditorSectionHeader(tOr("android.settings.account", "Account"))
    // A null signedInEmail falls back to the localized "Signed out" text instead of an empty
    // value.
    InfoRow(tOr("android.pair.account", "Account"), state.signedInEmail ?: tOr("android.settings.signed_out", "Signed out"))
    InfoRow(tOr("android.pair.device", "Device"), state.deviceName)
    // Devices management is a drill-in editor.
    EditorNavRow(editorRouteTitle(EditorRoute.DEVICES), editorRouteSubtitle(EditorRoute.DEVICES), { onOpenEditor(EditorRoute.DEVICES) })
    // && binds tighter than ||, so the list shows when there are at least two accounts, or when
    // there is at least one account and adding is possible. With one account and a null
    // onAddAccount the list stays hidden; with zero accounts it never shows.
    if (state.accounts.size > 1 || state.accounts.isNotEmpty() && actions.onAddAccount != null) {
        Text(
            tOr("android.settings.accounts_on_device", "Accounts on this device"),
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelMedium,
        )
        // Switching is disabled on every row while state.busy is true.
        state.accounts.forEach { ui -> AccountRow(ui, enabled = !state.busy, onSwitch = actions.onSwitchAccount) }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The Add button exists only when onAddAccount is non-null. Both buttons use weight(1f),
        // so they split the row evenly, and Sign out fills the full width when Add is absent.
        actions.onAddAccount?.let { add ->
            OutlinedButton(onClick = add, modifier = Modifier.weight(1f), enabled = !state.busy) {
                Text(tOr("android.settings.add_account", "Add account"))
            }
        }
        // Sign out is gated only on being signed in, not on busy, unlike Add and the per-account
        // Use buttons.
        OutlinedButton(onClick = actions.onSignOut, modifier = Modifier.weight(1f), enabled = state.signedInEmail != null) { Text(tOr("android.auth.sign_out", "Sign out")) }
    }
    // This button has no enabled condition, so it stays tappable even when signed out or busy.
    TextButton(onClick = actions.onSignOutEverywhere, modifier = Modifier.fillMaxWidth()) {
        Text(tOr("android.settings.sign_out_everywhere", "Sign out of all devices"), color = MaterialTheme.colorScheme.error)
    }
    SectionDivider()
}

@Composable
private fun AccountRow(ui: AccountUi, enabled: Boolean, onSwitch: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Always reserve the check slot so labels line up; only the active row shows the icon.
        if (ui.active) {
            // The active account's check carries a content description, so accessibility services
            // announce it as active.
            Icon(Icons.Filled.Check, tOr("android.settings.active_account", "Active"), modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        } else {
            // A transparent icon with a null description fills the same 18 dp slot but stays
            // invisible and is skipped by screen readers.
            Icon(Icons.Filled.Check, null, modifier = Modifier.size(18.dp), tint = Color.Transparent)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(ui.label, style = MaterialTheme.typography.bodyMedium)
            // The re-auth hint appears under the label for any account flagged needsReauth, active
            // or not.
            if (ui.needsReauth) Text(tOr("android.settings.reauth", "Sign in again"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
        // Only inactive rows get a Use button. It passes the row's userId to onSwitch, and busy
        // disables it through enabled.
        if (!ui.active) TextButton(onClick = { onSwitch(ui.userId) }, enabled = enabled) { Text(tOr("android.settings.use_account", "Use")) }
    }
}

@Composable
private fun SslDecryptionSection(state: AppUiState, actions: SettingsActions, onOpenEditor: (EditorRoute) -> Unit) {
    EditorSectionHeader(tOr("android.settings.ssl", "SSL decryption"))
    // The switch shows state.decryptPumpEnabled and only forwards the new value. It moves only
    // after the caller updates state.
    ToggleRow(
        title = tOr("android.settings.decrypt_pump", "Decrypt HTTPS in scope"),
        description = tOr(
            "android.settings.decrypt_pump_help",
            "Off by default. When on, only hosts in the decrypt scope are decrypted — and only for this app and apps that opt into your user CA. System-wide decryption needs a rooted device.",
        ),
        checked = state.decryptPumpEnabled,
        onCheckedChange = actions.onSetDecryptPump,
    )
    // This button has no enabled condition and no progress state, unlike the system CA button.
    OutlinedButton(onClick = actions.onInstallCa, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(tOr("android.settings.install_ca", "Install interception CA"))
    }
    Text(
        tOr(
            "android.settings.install_ca_help",
            "Installs the Sample Proxy CA as a user certificate so this app's own (and opted-in apps') HTTPS can be decrypted. Other apps stay untouched unless the device is rooted.",
        ),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.bodySmall,
    )

    // System-wide trust tier.
    LaunchedEffect(Unit) { actions.onCheckRootTier() }
    // The LaunchedEffect above is keyed on Unit, so onCheckRootTier runs once each time this
    // section enters composition, not on every recomposition. The block below recomposes as the
    // root-related fields in state change.
    SystemWideTrustBlock(state, actions)

    // Decrypt scope is a drill-in editor.
    EditorNavRow(editorRouteTitle(EditorRoute.DECRYPT_SCOPE), editorRouteSubtitle(EditorRoute.DECRYPT_SCOPE), { onOpenEditor(EditorRoute.DECRYPT_SCOPE) }) {
        // This count comes from state.sslProxyDomains, not from AppSettings like the configuration
        // rows.
        CountText(state.sslProxyDomains.size)
    }
    SectionDivider()
}

/**
 * System-wide trust tier block. Derives the tier from root availability and
 * system CA trust and shows the matching state. On a rooted device it offers
 * to trust the CA system-wide (or to reinstall it once trusted); non-rooted
 * devices get a single line and no button.
 */
@Composable
private fun SystemWideTrustBlock(state: AppUiState, actions: SettingsActions) {
    // The tier is recomputed on every recomposition from the two current flags, so a change to
    // either flag changes what renders below.
    val tier = DecryptTierState.derive(state.rootAvailable, state.systemCaTrusted)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (tier == DecryptTier.SYSTEM_WIDE_ACTIVE) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
        )
        Text(
            if (tier == DecryptTier.SYSTEM_WIDE_ACTIVE) tOr("android.settings.tier_system_wide", "System-wide (root) — every non-pinned app decryptable")
            else tOr("android.settings.tier_user_cert", "This app + opt-in apps only"),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Both root tiers show help text plus a SystemCaButton that differs only by label.
    // USER_CERT_ONLY shows text only.
    when (tier) {
        DecryptTier.SYSTEM_WIDE_ACTIVE -> {
            Text(
                tOr(
                    "android.settings.tier_system_wide_help",
                    "Your CA is trusted in the system store. Every app that doesn't certificate-pin is now decryptable. This lasts until reboot — reinstall after a restart, or add a Magisk module to make it permanent.",
                ),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            SystemCaButton(state, actions, "android.settings.reinstall_system_ca", "Reinstall system CA")
        }
        DecryptTier.SYSTEM_WIDE_AVAILABLE -> {
            Text(
                tOr(
                    "android.settings.tier_offer_help",
                    "Rooted device detected. Trust the CA system-wide to decrypt every non-pinned app — no adb, no manual module. Certificate-pinned apps still resist decryption.",
                ),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            SystemCaButton(state, actions, "android.settings.trust_system_wide", "Trust system-wide (root)")
        }
        DecryptTier.USER_CERT_ONLY -> {
            // Non-rooted devices: a single explanatory line, no button.
            Text(
                if (state.rootTierChecked) {
                    tOr(
                        "android.settings.tier_needs_root",
                        "System-wide decryption requires a rooted device. Without root, only this app and apps that opt into your user CA are decryptable.",
                    )
                } else {
                    tOr("android.settings.tier_checking_root", "Checking for root…")
                },
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // A message shows in any tier whenever systemCaMessage is non-null. Its colour follows
    // systemCaTrusted: primary when trusted, error otherwise.
    state.systemCaMessage?.let { msg ->
        Text(
            msg,
            modifier = Modifier.padding(top = 2.dp),
            color = if (state.systemCaTrusted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Shared system CA button (offer and reinstall both call onInstallSystemCa). */
@Composable
private fun SystemCaButton(
    state: AppUiState,
    actions: SettingsActions,
    labelKey: String,
    labelDefault: String,
) {
    // Offer and reinstall both call onInstallSystemCa. The button is disabled while
    // systemCaInstalling is true, so taps during an install are ignored.
    OutlinedButton(
        onClick = actions.onInstallSystemCa,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        enabled = !state.systemCaInstalling,
    ) {
        // While installing, a 16 dp spinner and "Installing…" replace the caller-supplied label,
        // so both variants look the same mid-install.
        if (state.systemCaInstalling) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(tOr("android.settings.installing_system_ca", "Installing…"), modifier = Modifier.padding(start = 8.dp))
        } else {
            Text(tOr(labelKey, labelDefault))
        }
    }
}

@Composable
private fun ConnectionSection(state: AppUiState, actions: SettingsActions) {
    EditorSectionHeader(tOr("android.settings.connection", "Connection"))
    // Connection type is a fixed "VPN" value, not read from state.
    InfoRow(tOr("android.settings.connection_type", "Connection type"), tOr("android.settings.vpn", "VPN"))
    Text(tOr("android.settings.pac_soon", "PAC (per-device proxy) mode arrives in a later wave."), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
    // CONNECTING also counts as capturing, so the switch shows on while connecting. Turning it off
    // then calls onStopCapture.
    val capturing = state.captureMode != CaptureMode.OFF
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(tOr("android.settings.capture", "Capture"), style = MaterialTheme.typography.bodyMedium)
            Text(
                when (state.captureMode) {
                    CaptureMode.OFF -> tOr("android.capture.off", "Off")
                    CaptureMode.CONNECTING -> tOr("android.capture.connecting", "Connecting…")
                    CaptureMode.CAPTURING -> tOr("android.capture.on", "Capturing")
                },
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The switch never flips itself; it reflects captureMode and only routes the requested
        // direction to start or stop.
        Switch(checked = capturing, onCheckedChange = { if (it) actions.onStartCapture() else actions.onStopCapture() })
    }
    SectionDivider()
}

@Composable
private fun AboutSection(state: AppUiState) {
    EditorSectionHeader(tOr("android.settings.about", "About"))
    // The version text is a fixed literal, not read from build metadata.
    InfoRow(tOr("android.settings.version", "Version"), "1.0 (1)")
    InfoRow(tOr("android.pair.uuid", "Device UUID"), state.deviceUuid)
    // The Realtime row maps state.online to a localized Online or Offline label.
    InfoRow(tOr("android.realtime", "Realtime"), if (state.online) tOr("android.online", "Online") else tOr("android.offline", "Offline"))
    InfoRow(tOr("android.settings.appearance", "Appearance"), tOr("android.settings.follows_system", "Follows system"))
}

@Composable
private fun SectionHeader(title: String) {
    // A title with 8 dp top padding in the titleMedium style.
    Text(title, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun SectionDivider() {
    // 8 dp above and below, on top of the parent column's 6 dp gap, separates sections by 14 dp on
    // each side.
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label sits above the value in the outline colour, and the value is drawn as given, so
    // the caller must localize it.
    Column(modifier = Modifier.padding(vertical = 2.dp)) {
        Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ToggleRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title and description take the remaining width and wrap, keeping the
        // switch at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(description, color = MaterialTheme.colorScheme.outline, textAlign = TextAlign.Start, style = MaterialTheme.typography.bodySmall)
        }
        // The switch forwards the requested value only, so the caller must update checked for it
        // to change.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
