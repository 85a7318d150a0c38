/*
 * Renders a form for creating or editing a block rule and hands a finished BlockRule to the
 * caller. BlockRuleEditor holds one BlockRuleForm value as Compose state, and every field edit
 * replaces it with a copy. The form's own properties decide which errors show, which
 * action-specific fields appear and whether Save is enabled. ActionTypePicker and actionLabel turn
 * the form's list of action types into chips and write the choice back into the same state.
 * Nothing reaches onSave until Save converts the form into a rule.
 */
package net.cybetec.devtools.ui.editors.block

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader
import net.cybetec.devtools.ui.editors.components.EditorSwitchRow
import net.cybetec.devtools.ui.editors.model.BlockRuleForm

/**
 * The block-rule editor. A matcher block (pattern, method) and an action block; this only collects
 * form state and validates it through [BlockRuleForm]. The form state is reset whenever the id of
 * [initial] changes.
 */
@Composable
fun BlockRuleEditor(
    initial: BlockRuleForm,
    isNew: Boolean,
    onSave: (BlockRule) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed only on the id. A new initial with the same id but different fields leaves the user's
    // edits in place, and the form is replaced only when the id changes.
    var state by remember(initial.id) { mutableStateOf(initial) }

    // The title depends on isNew alone. Save is enabled by isValid, yet onSave runs only when
    // toRule() returns a non-null rule, so a null result makes a click do nothing.
    EditorScaffold(
        title = if (isNew) tOr("android.editor.block.new", "New block rule") else tOr("android.editor.block.edit", "Edit block rule"),
        onBack = onBack,
        modifier = modifier,
        actions = {
            Button(onClick = { state.toRule()?.let(onSave) }, enabled = state.isValid) {
                Text("Save")
            }
        },
    ) {
        EditorSwitchRow(tOr("android.editor.block.enabled", "Enabled"), null, state.enabled, {
            // Every edit goes through copy, so each field change produces a new form value, and
            // Compose redraws from that value.
            state = state.copy(enabled = it)
        })

        // Read once into a local so the same value drives both the error outline and the
        // supporting text. A null error passes a null supportingText, so no helper line is drawn.
        val patternError = state.patternError
        OutlinedTextField(
            value = state.pattern,
            onValueChange = { state = state.copy(pattern = it) },
            label = { Text("Pattern") },
            modifier = Modifier.fillMaxWidth(),
            isError = patternError != null,
            supportingText = patternError?.let { { Text(it) } },
            singleLine = true,
        )
        OutlinedTextField(
            value = state.method,
            onValueChange = { state = state.copy(method = it) },
            label = { Text("Method") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )

        EditorSectionHeader(tOr("android.editor.block.action", "Action"))
        // Picking a chip only changes actionType. The fields below then appear or disappear
        // through the shows flags the form derives from it.
        ActionTypePicker(state.actionType) { state = state.copy(actionType = it) }

        // Hidden fields keep their values in state because nothing clears them. Switching to
        // another action type and back restores what was typed.
        if (state.showsStatus) {
            val statusError = state.statusError
            // The number keyboard is only a hint to the soft keyboard, and any text can still
            // arrive here. Whether the status is acceptable rests entirely on statusError.
            OutlinedTextField(
                value = state.status,
                onValueChange = { state = state.copy(status = it) },
                label = { Text("Status") },
                modifier = Modifier.fillMaxWidth(),
                isError = statusError != null,
                supportingText = statusError?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        if (state.showsBody) {
            OutlinedTextField(
                value = state.contentType,
                onValueChange = { state = state.copy(contentType = it) },
                label = { Text("Content type") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = state.body,
                onValueChange = { state = state.copy(body = it) },
                label = { Text("Body") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Headers are edited as one free-form text, and turning that text into header entries is
        // left to the form.
        if (state.showsHeaders) {
            OutlinedTextField(
                value = state.headersText,
                onValueChange = { state = state.copy(headersText = it) },
                label = { Text("Headers") },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            )
        }
        if (state.showsCode) {
            // Code errors show under the field the same way as the pattern error, but only while
            // showsCode keeps this field on screen.
            val codeError = state.codeError
            OutlinedTextField(
                value = state.code,
                onValueChange = { state = state.copy(code = it) },
                label = { Text("Code") },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                isError = codeError != null,
                supportingText = codeError?.let { { Text(it) } },
            )
        }

        EditorSectionHeader(tOr("android.editor.block.advanced", "Advanced"))
        // Max runs stays a string in the form, and checking and converting it is left to
        // maxRunsError and toRule. An invalid value here keeps Save disabled only as far as
        // isValid takes it into account.
        val maxRunsError = state.maxRunsError
        OutlinedTextField(
            value = state.maxRuns,
            onValueChange = { state = state.copy(maxRuns = it) },
            label = { Text("Max runs") },
            modifier = Modifier.fillMaxWidth(),
            isError = maxRunsError != null,
            supportingText = maxRunsError?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        OutlinedTextField(
            value = state.note,
            onValueChange = { state = state.copy(note = it) },
            label = { Text("Note") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        EditorHint(tOr("android.editor.block.max_runs_help", "A capped rule auto-disables on this device after N firings."))
    }
}

/**
 * The action picker: one [FilterChip] per entry of [BlockRuleForm.ACTION_TYPES], inside a
 * horizontally scrolling row so a long label scrolls instead of pushing a sibling off-screen.
 */
@Composable
private fun ActionTypePicker(actionType: String, onTypeSelected: (String) -> Unit) {
    // fillMaxWidth before horizontalScroll makes the full width the visible area, and chips beyond
    // that width stay reachable by scrolling.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow the order of ACTION_TYPES. Selection is plain string equality, so an
        // actionType outside that list leaves every chip unselected.
        BlockRuleForm.ACTION_TYPES.forEach { type ->
            FilterChip(
                selected = actionType == type,
                onClick = { onTypeSelected(type) },
                label = { Text(actionLabel(type)) },
            )
        }
    }
}

/**
 * Maps the four known type strings to labels. Any other string, for example "redirect", is shown
 * as it is, so a new entry in ACTION_TYPES still gets a readable chip with no change here.
 */
@Composable
private fun actionLabel(actionType: String): String = when (actionType) {
    "script" -> tOr("android.editor.block.action.script", "Script")
    "drop" -> tOr("android.editor.block.action.drop", "Drop")
    "mock" -> tOr("android.editor.block.action.mock", "Mock")
    "block" -> tOr("android.editor.block.action.block", "Block")
    else -> actionType
}
