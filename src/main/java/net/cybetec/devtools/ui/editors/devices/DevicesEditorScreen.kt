/*
 * Shows the account's devices from a DeviceDirectory and lets the user rename or unpair one
 * through confirmation dialogs. A reload counter keys the loading effect, so Refresh and any
 * successful rename or unpair bump it to clear the result and fetch again. While the result is
 * null a spinner shows; otherwise signed-out, failure, empty or the rows arranged by
 * DeviceListPresentation are shown. Row buttons only record the target device in state, which
 * opens the matching dialog, and dialog confirmation runs the directory call in the screen's
 * coroutine scope.
 */
package net.cybetec.devtools.ui.editors.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.components.EditorDivider
import net.cybetec.devtools.ui.editors.components.EditorEmpty
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.model.ConnMode
import net.cybetec.devtools.ui.editors.model.DeviceDirectory
import net.cybetec.devtools.ui.editors.model.DeviceListPresentation
import net.cybetec.devtools.ui.editors.model.DeviceListResult
import net.cybetec.devtools.ui.editors.model.EditorDevice

/**
 * A browser for the account's devices:
 * online dot · name · model/app version · connection-mode badge · rename /
 * unpair. Device data and every action come from the injected
 * [DeviceDirectory]; the list arrangement is [DeviceListPresentation.arrange].
 */
@Composable
fun DevicesEditorScreen(
    directory: DeviceDirectory,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only changes in this value matter: each increment restarts the LaunchedEffect below, and
    // nothing reads the number itself.
    var reloadTick by remember { mutableIntStateOf(0) }
    // A non-null value opens the rename dialog for that device, and setting it back to null closes
    // it.
    var renaming by remember { mutableStateOf<EditorDevice?>(null) }
    var unpairing by remember { mutableStateOf<EditorDevice?>(null) }
    // Coroutines launched from the dialog callbacks belong to this composition and are cancelled
    // if the screen leaves it.
    val scope = rememberCoroutineScope()

    var result by remember { mutableStateOf<DeviceListResult?>(null) }
    // Clearing the result first brings the spinner back on every reload, not only the first.
    // Because the effect is keyed on the tick, a new tick cancels a list() call still running and
    // starts a fresh one.
    LaunchedEffect(reloadTick) {
        result = null
        result = directory.list()
    }

    EditorScaffold(
        title = tOr("android.editor.devices.title", "Devices"),
        onBack = onBack,
        modifier = modifier,
        actions = {
            TextButton(onClick = { reloadTick++ }) {
                Text(tOr("android.refresh", "Refresh"))
            }
        },
    ) {
        EditorHint(tOr("android.editor.devices.help",
            "Every device signed in to this account. This device is highlighted."))
        // Copying the delegated state into a local lets each branch smart-cast to its result
        // subtype.
        when (val r = result) {
            null -> Row(
                Modifier.fillMaxWidth().padding(vertical = 24.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
            ) { CircularProgressIndicator() }
            is DeviceListResult.SignedOut -> EditorEmpty(
                tOr("android.editor.devices.signed_out", "Sign in to see your devices."))
            is DeviceListResult.Failed -> EditorEmpty(
                tOr("android.editor.devices.failed", "Couldn't load devices: {msg}",
                    "msg" to r.message))
            is DeviceListResult.Loaded -> {
                // Arranging runs on each recomposition of this branch, using the current device's
                // uuid so rows can carry the isCurrent flag that DeviceRow highlights.
                val rows = DeviceListPresentation.arrange(r.devices, directory.currentDeviceUuid)
                if (rows.isEmpty()) {
                    EditorEmpty(tOr("android.editor.devices.empty", "No devices found."))
                } else {
                    rows.forEachIndexed { i, d ->
                        DeviceRow(
                            device = d,
                            onRename = { renaming = d },
                            onUnpair = { unpairing = d },
                        )
                        // Dividers go only between rows: with three rows lastIndex is 2, so
                        // dividers follow indices 0 and 1 only.
                        if (i < rows.lastIndex) EditorDivider()
                    }
                }
            }
        }
    }

    // The dialog calls onDismiss right after onConfirm, so renaming is cleared at once while the
    // rename runs in the background. The list reloads only when rename returns true, and false
    // leaves it unchanged without any message.
    renaming?.let { d ->
        RenameDialog(
            initial = d.name,
            onConfirm = { newName ->
                scope.launch {
                    if (directory.rename(d.uuid, newName)) reloadTick++
                }
            },
            onDismiss = { renaming = null },
        )
    }
    // Unpair follows the same pattern as rename: the dialog closes at once and the list reloads
    // only if unpair reports success.
    unpairing?.let { d ->
        UnpairDialog(
            name = d.name,
            onConfirm = {
                scope.launch { if (directory.unpair(d.uuid)) reloadTick++ }
            },
            onDismiss = { unpairing = null },
        )
    }
}

/**
 * Lays out one device as dot, text column, badge and two buttons, with both buttons handing the
 * same device back through their callbacks.
 */
@Composable
private fun DeviceRow(
    device: EditorDevice,
    onRename: () -> Unit,
    onUnpair: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OnlineDot(device.online)
        // Weight 1 lets the text column take the leftover width, so the badge and buttons stay
        // pinned at the row's end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    device.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (device.isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                )
                if (device.isCurrent) {
                    Text(
                        tOr("android.editor.devices.this", "This device"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Text(
                deviceSubtitle(device),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
        ConnBadge(device.connMode)
        TextButton(onClick = onRename) {
            Text(tOr("android.editor.devices.rename", "Rename"))
        }
        TextButton(onClick = onUnpair) {
            Text(tOr("android.editor.devices.unpair", "Unpair"))
        }
    }
}

/**
 * Null or blank model and version are dropped, and the online state is always added. For example,
 * model "Phone", version "2.1" and online give "Phone · v2.1 · Online", and a device with neither
 * gives just "Offline".
 */
@Composable
private fun deviceSubtitle(device: EditorDevice): String {
    val parts = buildList {
        device.model?.takeIf { it.isNotBlank() }?.let { add(it) }
        device.appVersion?.takeIf { it.isNotBlank() }?.let { add("v$it") }
        add(if (device.online) tOr("android.online", "Online") else tOr("android.offline", "Offline"))
    }
    return parts.joinToString(" · ")
}

@Composable
private fun OnlineDot(online: Boolean) {
    // Online uses a fixed colour, while offline takes the theme's outline colour and so follows
    // the theme.
    val color = if (online) Color(0xFF22C55E) else MaterialTheme.colorScheme.outline
    Text("●", color = color, fontSize = 12.sp, modifier = Modifier.size(14.dp))
}

/** Colour-coded connection-mode badge. */
@Composable
private fun ConnBadge(mode: ConnMode) {
    // CDP and GDP share one badge colour, and UNKNOWN uses the theme's surface-variant pair
    // instead of a fixed colour.
    val (bg, fg) = when (mode) {
        ConnMode.CDP, ConnMode.GDP -> Color(0xFF8B5CF6) to Color.White
        ConnMode.VPN -> Color(0xFF3B82F6) to Color.White
        ConnMode.PAC -> Color(0xFFF97316) to Color.White
        ConnMode.UNKNOWN ->
            MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Clip comes before background so the fill is rounded, and padding comes after it so the
    // spacing sits inside the coloured area.
    Text(
        mode.badge,
        color = fg,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 3.dp),
    )
}

@Composable
private fun RenameDialog(initial: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // This state lives only while the dialog is in composition, so each time the dialog opens it
    // starts from the device's current name.
    var name by remember { mutableStateOf(initial) }
    // Confirm is enabled only for a non-blank name whose trimmed form differs from the initial
    // one. For example, initial "Desk" with "Desk  " typed trims to "Desk" and stays disabled. The
    // trimmed text is what gets passed on.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && name.trim() != initial,
                onClick = { onConfirm(name.trim()); onDismiss() },
            ) { Text(tOr("android.editor.devices.rename", "Rename")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tOr("cancel", "Cancel")) }
        },
        title = {},
        text = {
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text(tOr("android.editor.devices.name", "Name")) },
                singleLine = true,
            )
        },
    )
}

@Composable
private fun UnpairDialog(name: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Confirming fires onConfirm and closes right away without waiting for the unpair result, so
    // feedback comes only from the list reloading.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                Text(tOr("android.editor.devices.unpair", "Unpair"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tOr("cancel", "Cancel")) }
        },
        title = {},
        text = {
            Text(tOr("android.editor.devices.unpair_body",
                "Unpair {name}? It will stop capturing until paired again.",
                "name" to name))
        },
    )
}
