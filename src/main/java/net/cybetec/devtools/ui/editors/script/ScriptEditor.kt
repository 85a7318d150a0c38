/*
 * Renders a form for creating or editing a script rule, holding the whole form as one immutable
 * ScriptRuleForm value in Compose state. Each field's change callback replaces that value with a
 * copy carrying the new field. That triggers recomposition, so the fields, error texts and Save
 * button always show the latest copy. The phase row is drawn by PhasePicker, which shows one chip
 * per entry in ScriptRuleForm.PHASES and gets each chip's text from phaseLabel. Save converts the
 * form to a ScriptRule for onSave, while onBack is passed unchanged to EditorScaffold.
 */
package net.cybetec.devtools.ui.editors.script

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import net.cybetec.devtools.core.settings.ScriptRule
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader
import net.cybetec.devtools.ui.editors.components.EditorSwitchRow
import net.cybetec.devtools.ui.editors.model.ScriptRuleForm

/**
 * Editor for a script rule. The form is reset whenever the id of [initial] changes;
 * [onSave] is only called when the form converts to a valid rule.
 */
@Composable
fun ScriptEditor(
    initial: ScriptRuleForm,
    isNew: Boolean,
    onSave: (ScriptRule) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on initial.id, so recomposing with a new initial object that has the same id keeps the
    // user's unsaved edits instead of reloading them.
    var formState by remember(initial.id) { mutableStateOf(initial) }
    // Both the translation key and its English fallback switch on isNew, so a new rule reads "New
    // script" and an existing one "Edit script" when no translation is found.
    val title = tOr(
        if (isNew) "android.editor.script.new" else "android.editor.script.edit",
        if (isNew) "New script" else "Edit script",
    )

    // Save is disabled while isValid is false, and an enabled click still calls onSave only if
    // toRule returns non-null; if those two checks ever disagree, the button looks active but does
    // nothing.
    EditorScaffold(
        title = title,
        onBack = onBack,
        modifier = modifier,
        actions = {
            Button(
                enabled = formState.isValid,
                onClick = { formState.toRule()?.let(onSave) },
            ) { Text(tOr("android.editor.save", "Save")) }
        },
    ) {
        EditorSwitchRow(
            title = tOr("android.editor.script.enabled", "Enabled"),
            checked = formState.enabled,
            onCheckedChange = { formState = formState.copy(enabled = it) },
        )

        OutlinedTextField(
            value = formState.name,
            onValueChange = { formState = formState.copy(name = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tOr("android.editor.script.name", "Name (optional)")) },
            singleLine = true,
        )

        OutlinedTextField(
            value = formState.pattern,
            onValueChange = { formState = formState.copy(pattern = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tOr("android.editor.script.pattern", "URL pattern (regex)")) },
            singleLine = true,
        )

        OutlinedTextField(
            value = formState.method,
            onValueChange = { formState = formState.copy(method = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tOr("android.editor.script.method", "Method (optional)")) },
            singleLine = true,
        )

        // The phase is stored as a plain string; PhasePicker only ever writes one of the PHASES
        // values back into the form.
        EditorSectionHeader(tOr("android.editor.script.phase", "Phase"))
        PhasePicker(selected = formState.phase, onSelect = { formState = formState.copy(phase = it) })

        EditorSectionHeader(tOr("android.editor.script.code", "Code"))
        // Monospace text with a minimum height of 160dp suits multi-line code; a non-null
        // codeError becomes supporting text and turns on the error state, while null leaves the
        // supporting slot empty.
        OutlinedTextField(
            value = formState.code,
            onValueChange = { formState = formState.copy(code = it) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp),
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            label = { Text(tOr("android.editor.script.code", "Code")) },
            supportingText = formState.codeError?.let { { Text(it) } },
            isError = formState.codeError != null,
        )

        EditorSectionHeader(tOr("android.editor.script.advanced", "Advanced"))
        // maxRuns stays a String, so empty or partly typed input can sit in the field; the number
        // keyboard is only a hint, so maxRunsError is what reports bad values.
        OutlinedTextField(
            value = formState.maxRuns,
            onValueChange = { formState = formState.copy(maxRuns = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tOr("android.editor.script.max_runs", "Max runs")) },
            supportingText = formState.maxRunsError?.let { { Text(it) } },
            isError = formState.maxRunsError != null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )

        OutlinedTextField(
            value = formState.note,
            onValueChange = { formState = formState.copy(note = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tOr("android.editor.script.note", "Note (optional)")) },
            singleLine = true,
        )

        // Explains that saving a rule does not make it run: it stays inactive until the script
        // engine is enabled.
        EditorHint(
            tOr(
                "android.editor.script.dark_help",
                "Scripts run only while the script engine is enabled; otherwise they stay saved but inactive.",
            ),
        )
    }
}

/**
 * Draws one chip per ScriptRuleForm.PHASES entry in a single row spaced 8dp apart, marking the
 * chip equal to selected. A value matching no entry leaves every chip unselected, and clicking the
 * already selected chip calls onSelect again with the same phase.
 */
@Composable
private fun PhasePicker(selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ScriptRuleForm.PHASES.forEach { phase ->
            FilterChip(
                selected = selected == phase,
                onClick = { onSelect(phase) },
                label = { Text(phaseLabel(phase)) },
            )
        }
    }
}

/**
 * Only "request" and "response" get their own labels; every other string, including an unknown
 * one, is shown as "Both".
 */
@Composable
private fun phaseLabel(phase: String): String = when (phase) {
    "request" -> tOr("android.editor.script.phase.request", "Request")
    "response" -> tOr("android.editor.script.phase.response", "Response")
    else -> tOr("android.editor.script.phase.both", "Both")
}
