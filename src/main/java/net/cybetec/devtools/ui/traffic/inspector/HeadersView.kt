/*
 * Renders a header map under a section title, either as one row per entry with its own copy button
 * or as one selectable block of "key: value" lines. A remembered flag, flipped by the title's
 * button, picks the mode. Both modes read the same sorted list, so entries keep their order when
 * switching. An empty map renders nothing at all, not even the title.
 */
package net.cybetec.devtools.ui.traffic.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.traffic.components.CopyIconButton
import net.cybetec.devtools.ui.traffic.components.SectionHeader

@Composable
fun HeadersView(title: String, headers: Map<String, String>, modifier: Modifier = Modifier) {
    if (headers.isEmpty()) return
    var raw by remember { mutableStateOf(false) }
    // Sorting compares lowercased keys, so "content-type" lands before "Host". The list is rebuilt
    // only when a map unequal to the previous one arrives.
    val sorted = remember(headers) { headers.entries.sortedBy { it.key.lowercase() } }
    Column(modifier = modifier.fillMaxWidth()) {
        SectionHeader(title) {
            // The label names the mode a tap switches to, not the one showing.
            TextButton(onClick = { raw = !raw }) {
                Text(if (raw) tOr("android.headers.parsed", "Parsed") else tOr("android.headers.raw", "Raw"))
            }
        }
        if (raw) {
            // Keyed on the sorted list, so toggling back and forth reuses the joined text until
            // the headers change.
            val joined = remember(sorted) { sorted.joinToString("\n") { "${it.key}: ${it.value}" } }
            SelectionContainer {
                Text(
                    text = joined,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                sorted.forEach { (key, value) ->
                    HeaderRow(key, value)
                }
            }
        }
    }
}

@Composable
private fun HeaderRow(key: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Weight gives the text column all width the copy button leaves, keeping the button at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = key, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
            SelectionContainer {
                Text(text = value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Copies the same "key: value" form used per line in raw mode.
        CopyIconButton("$key: $value", tOr("android.copy.header", "Copy header"))
    }
}
