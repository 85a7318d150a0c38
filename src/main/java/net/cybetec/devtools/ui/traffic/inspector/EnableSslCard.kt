/*
 * Shows a card for an HTTPS response whose body was not decrypted, with a button that calls
 * onEnableSsl for the given host. The card never sets justEnabled itself, so the caller must set
 * it after the callback for the restart notice to replace the button.
 */
package net.cybetec.devtools.ui.traffic.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.i18n.tOr

@Composable
fun EnableSslCard(
    host: String,
    justEnabled: Boolean,
    onEnableSsl: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only vertical padding is added; the width comes from the caller's modifier.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The null contentDescription makes screen readers skip the icon, since the title
            // below carries the meaning.
            Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            // Each label pairs a key with English fallback text; the "host" pair matches the
            // {host} placeholder.
            Text(tOr("android.ssl.encrypted", "Encrypted HTTPS response"), style = MaterialTheme.typography.titleSmall)
            // Once enabled, the button is gone, so the action can't be repeated from this card.
            if (justEnabled) {
                Text(
                    tOr("android.ssl.enabled", "SSL enabled for {host} — restart capture to decrypt it.", "host" to host),
                    color = MaterialTheme.colorScheme.tertiary, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    tOr("android.ssl.explain", "This host's body was not decrypted. Enable SSL proxying to inspect it."),
                    color = MaterialTheme.colorScheme.outline, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(onClick = onEnableSsl) { Text(tOr("android.ssl.enable", "Enable SSL for {host}", "host" to host)) }
            }
        }
    }
}
