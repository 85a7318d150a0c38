package net.cybetec.devtools.ui.editors.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.i18n.tOr

/**
 * A text field with an Add button. The raw text goes to [onAdd] (the caller validates and
 * normalizes it) and the field is cleared; the keyboard's Done key adds too.
 */
@Composable
fun AddValueRow(hint: String, onAdd: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text) {
    var text by remember { mutableStateOf("") }
    val add = { if (text.isNotBlank()) { onAdd(text); text = "" } }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text(hint) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { add() }),
        )
        TextButton(onClick = add, enabled = text.isNotBlank()) { Text(tOr("android.editor.add", "Add")) }
    }
}

/**
 * Asks before deleting [title]. Confirming runs [onConfirm] and then [onDismiss], so the caller
 * clears its pending target in one place.
 */
@Composable
fun ConfirmDeleteDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) { Text(tOr("android.editor.delete", "Delete")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tOr("cancel", "Cancel")) } },
        title = { Text(tOr("android.editor.delete_title", "Delete?")) },
        text = { Text(title) },
    )
}
