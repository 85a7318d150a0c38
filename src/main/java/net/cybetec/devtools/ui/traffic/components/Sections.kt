package net.cybetec.devtools.ui.traffic.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader

/** Section title with an optional trailing slot; the same header the settings editors use. */
@Composable
fun SectionHeader(title: String, trailing: (@Composable () -> Unit)? = null) = EditorSectionHeader(title, trailing)

/** A centered icon, title and message for a list with nothing to show. */
@Composable
fun EmptyState(icon: ImageVector, title: String, message: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.outline)
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(message, color = MaterialTheme.colorScheme.outline, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A caption over a selectable value; [copyable] adds a copy button for the value. */
@Composable
fun LabeledField(label: String, value: String, copyable: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            SelectionContainer { Text(value, style = MaterialTheme.typography.bodyMedium) }
        }
        if (copyable) CopyIconButton(value, tOr("android.copy.value", "Copy {label}", "label" to label))
    }
}
