package net.cybetec.devtools.ui.editors.breakpoint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.BreakpointBindings
import net.cybetec.devtools.ui.editors.components.EditorHint

/**
 * The held-request workflow inside Breakpoint Inspection. A held request is picked by its
 * request id; it can then be continued (optionally with an edited raw HTTP message), resent,
 * or aborted.
 */
@Composable
fun PausedRequestPanel(bindings: BreakpointBindings, modifier: Modifier = Modifier) {
    // Both fields live only in `remember`, so they survive recomposition but not recreation of the
    // composition.
    var requestId by remember { mutableStateOf("") }
    var editedRawHttp by remember { mutableStateOf("") }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            tOr("android.editor.bp.pending", "Held pauses: {n}", "n" to bindings.pendingCount()),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        EditorHint(
            tOr("android.editor.bp.panel_help",
                "When a request matches a breakpoint it is held until resolved. Resolve one by its request id below."),
        )

        // All three actions stay disabled while this is blank, including whitespace-only.
        // Surrounding spaces are trimmed before each call.
        OutlinedTextField(
            value = requestId,
            onValueChange = { requestId = it },
            label = { Text(tOr("android.editor.bp.field.request_id", "Held request id")) },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.fillMaxWidth(),
        )
        // This field is multi-line, unlike the id field, and it is only read by Continue.
        OutlinedTextField(
            value = editedRawHttp,
            onValueChange = { editedRawHttp = it },
            label = { Text(tOr("android.editor.bp.field.edited_sequence", "Edited step sequence (optional, for Continue)")) },
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The id is trimmed, but a non-blank edited message is passed exactly as typed. A
            // whitespace-only message counts as blank. Both fields are cleared after the call.
            Button(
                onClick = {
                    // A blank edited message means "continue with the held request unchanged".
                    bindings.onContinue(requestId.trim(), editedRawHttp.ifBlank { null })
                    requestId = ""; editedRawHttp = ""
                },
                enabled = requestId.isNotBlank(),
                modifier = Modifier.weight(1f),
            ) { Text(tOr("android.editor.bp.continue", "Continue")) }
            // Unlike Continue and Abort, Resend leaves both fields filled, so the same id can be
            // acted on again right away.
            OutlinedButton(
                onClick = { bindings.onResend(requestId.trim()) },
                enabled = requestId.isNotBlank(),
                modifier = Modifier.weight(1f),
            ) { Text(tOr("android.editor.bp.resend", "Resend")) }
        }
        // Abort clears both fields, like Continue, so any edited message is dropped along with
        // the id.
        OutlinedButton(
            onClick = { bindings.onAbort(requestId.trim()); requestId = ""; editedRawHttp = "" },
            enabled = requestId.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(tOr("android.editor.bp.abort", "Abort")) }
    }
}
