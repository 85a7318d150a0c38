package net.cybetec.devtools.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.data.update.UpdateState
import net.cybetec.devtools.i18n.tOr

/** A strip above the app's content, shown only while a newer build is published. */
@Composable
fun UpdateBanner(
    state: UpdateState,
    managedInstall: Boolean,
    onUpdateClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (state !is UpdateState.Outdated) return
    Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    tOr("android.update.available", "Update available: build {build}", "build" to state.serverBuild),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A store-managed install updates through the store; the listing is still offered.
                if (managedInstall) {
                    Text(tOr("android.update.managed", "Your store will install it"), style = MaterialTheme.typography.labelSmall)
                }
            }
            TextButton(onClick = onUpdateClick) { Text(tOr("android.update.open", "Update")) }
            TextButton(onClick = onDismiss) { Text(tOr("android.update.dismiss", "Later")) }
        }
    }
}
