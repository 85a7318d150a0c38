/*
 * Hosts the app's three-tab shell, where a bottom navigation bar switches between traffic capture,
 * the BusyBro chat and settings. The selected tab is held in saveable state. An incoming deep link
 * is routed to a tab by an effect keyed on that link. While a request link is pending, the capture
 * tab receives its entry id, opens that entry and reports the link handled. The caller's capture,
 * clear, test-entry and SSL callbacks are passed unchanged to TrafficFeature.
 */
package net.cybetec.devtools.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import net.cybetec.devtools.AppUiState
import net.cybetec.devtools.data.deeplink.DeepLinkRoute
import net.cybetec.devtools.busybro.BusyBroChatScreen
import net.cybetec.devtools.busybro.vm.BusyBroViewModel
import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.ui.editors.EditorBindings
import net.cybetec.devtools.ui.traffic.TrafficFeature
import net.cybetec.devtools.ui.traffic.components.CaptureIndicator

/**
 * Enum values can be stored by rememberSaveable because Kotlin enums are Serializable.
 */
private enum class MainTab { CAPTURE, BUSYBRO, SETTINGS }

@Composable
internal fun MainScaffold(
    state: AppUiState,
    busyBroViewModel: BusyBroViewModel,
    settingsActions: SettingsActions,
    editorBindings: EditorBindings,
    onStartCapture: () -> Unit,
    onStopCapture: () -> Unit,
    onClear: () -> Unit,
    onSendTestEntry: () -> Unit,
    onEnableSsl: (String) -> Unit,
    decryptsHost: (String) -> Boolean,
    deepLink: DeepLinkRoute? = null,
    onDeepLinkHandled: () -> Unit = {},
) {
    // Starts on CAPTURE and keeps the chosen tab across configuration changes and saved-state
    // restoration.
    var tab by rememberSaveable { mutableStateOf(MainTab.CAPTURE) }
    // A pending deep link picks the tab (and the request or thread it names), then is consumed; a
    // request link stays pending until TrafficFeature has opened it.
    LaunchedEffect(deepLink) {
        when (deepLink) {
            // With no link there is nothing to consume, so onDeepLinkHandled is skipped. This also
            // ends the re-run that follows clearing a link.
            null -> return@LaunchedEffect
            is DeepLinkRoute.BusyBro -> {
                tab = MainTab.BUSYBRO
                // A link without a thread id only switches the tab and leaves the current session
                // selection as it is.
                deepLink.threadId?.let(busyBroViewModel::selectSession)
            }
            is DeepLinkRoute.Request -> { tab = MainTab.CAPTURE; return@LaunchedEffect }
            DeepLinkRoute.Home -> tab = MainTab.CAPTURE
            else -> tab = MainTab.SETTINGS
        }
        // Reached for BusyBro, Home and every other route. Clearing the link changes the effect
        // key, so the effect runs again with null and returns at once.
        onDeepLinkHandled()
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == MainTab.CAPTURE,
                    onClick = { tab = MainTab.CAPTURE },
                    icon = { Icon(Icons.Default.Wifi, contentDescription = null) },
                    label = { Text("捕获") },
                )
                NavigationBarItem(
                    selected = tab == MainTab.BUSYBRO,
                    onClick = { tab = MainTab.BUSYBRO },
                    icon = { Icon(Icons.Default.Android, contentDescription = null) },
                    label = { Text("BusyBro") },
                )
                NavigationBarItem(
                    selected = tab == MainTab.SETTINGS,
                    onClick = { tab = MainTab.SETTINGS },
                    icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                    label = { Text("设置") },
                )
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // openEntryId is the entryId of a pending Request link. Once onEntryOpened clears
                // the link, the safe cast yields null and no entry is forced open.
                MainTab.CAPTURE -> TrafficFeature(
                    entries = state.entries,
                    stats = state.stats,
                    indicator = state.captureMode.toIndicator(),
                    onStartCapture = onStartCapture,
                    onStopCapture = onStopCapture,
                    onClear = onClear,
                    onSendTestEntry = onSendTestEntry,
                    onEnableSsl = onEnableSsl,
                    decryptsHost = decryptsHost,
                    openEntryId = (deepLink as? DeepLinkRoute.Request)?.entryId,
                    onEntryOpened = onDeepLinkHandled,
                )
                // Uses the same view model the deep-link effect calls selectSession on, so a
                // linked thread is already selected when this screen appears.
                MainTab.BUSYBRO -> BusyBroChatScreen(viewModel = busyBroViewModel)
                MainTab.SETTINGS -> SettingsTab(
                    state = state,
                    settingsActions = settingsActions,
                    editorBindings = editorBindings,
                )
            }
        }
    }
}

/**
 * The when must cover every CaptureMode, so adding a mode fails to compile until it is mapped
 * here.
 */
private fun CaptureMode.toIndicator(): CaptureIndicator = when (this) {
    CaptureMode.OFF -> CaptureIndicator.OFF
    CaptureMode.CONNECTING -> CaptureIndicator.CONNECTING
    CaptureMode.CAPTURING -> CaptureIndicator.CAPTURING
}
