/*
 * Renders the scripts settings screen, switching between a rule list and a full-screen
 * ScriptEditor based on three remembered state values. While a form is being edited, only the
 * editor is composed. Saving upserts the rule through RuleReducers into the mutator's current
 * script list, then returns to the list. The list shows the engine switch, a script count and one
 * row per rule. Each row's toggle, edit and delete actions go through RuleReducers and
 * SettingsMutator, and deletion first asks for confirmation in a dialog.
 */
package net.cybetec.devtools.ui.editors.script

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.ScriptRule
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.SettingsMutator
import net.cybetec.devtools.ui.editors.components.ConfirmDeleteDialog
import net.cybetec.devtools.ui.editors.components.CountChip
import net.cybetec.devtools.ui.editors.components.EditorDivider
import net.cybetec.devtools.ui.editors.components.EditorEmpty
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorItemRow
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader
import net.cybetec.devtools.ui.editors.components.EditorSwitchRow
import net.cybetec.devtools.ui.editors.model.RuleReducers
import net.cybetec.devtools.ui.editors.model.ScriptRuleForm

/**
 * Editor for the opt-in script-engine switch and the scripted rules (each gates by method and
 * URL pattern, and runs on the request and/or response phase). Scripts only run while the
 * engine is enabled.
 */
@Composable
fun ScriptsEditorScreen(
    settings: AppSettings,
    mutator: SettingsMutator,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null shows the list; non-null opens the editor with this form, either a blank ScriptRuleForm
    // from Add or one built from an existing rule by Edit.
    var editing by remember { mutableStateOf<ScriptRuleForm?>(null) }
    // Set together with editing: true from Add, false from Edit, and passed unchanged to
    // ScriptEditor.
    var isNew by remember { mutableStateOf(false) }
    // Rule whose delete was tapped; while non-null, the confirmation dialog is composed after the
    // list.
    var pendingDelete by remember { mutableStateOf<ScriptRule?>(null) }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val form = editing
    if (form != null) {
        ScriptEditor(
            initial = form, isNew = isNew,
            onSave = { saved ->
                // Saving a script turns the engine on.
                if (!settings.scriptEngineEnabled) mutator.setScriptEngineEnabled(true)
                mutator.setScripts(RuleReducers.upsertScript(mutator.current().scripts, saved))
                editing = null
            },
            onBack = { editing = null },
            modifier = modifier,
        )
        // Returning here keeps the list and the delete dialog out of composition while the editor
        // is open.
        return
    }

    EditorScaffold(
        title = tOr("android.editor.script.title", "Scripts"),
        onBack = onBack,
        modifier = modifier,
        actions = {
            TextButton(onClick = { editing = ScriptRuleForm(); isNew = true }) { Text(tOr("android.editor.cert_pin.review_add", "+ Add")) }
        },
    ) {
        EditorSwitchRow(
            title = tOr("android.editor.script.engine", "Script engine"),
            help = tOr("android.editor.script.engine_help", "Off by default (Apple/Play review-safe). Scripts run only while this is on."),
            checked = settings.scriptEngineEnabled,
            onCheckedChange = { mutator.setScriptEngineEnabled(it) },
        )
        EditorDivider()
        EditorHint(tOr("android.editor.script.help", "Each script gates by method + URL pattern and runs on the request and/or response phase."))

        EditorSectionHeader(tOr("android.editor.script.scripts", "Scripts")) { CountChip(settings.scripts.size) }
        if (settings.scripts.isEmpty()) {
            EditorEmpty(tOr("android.editor.script.empty", "No scripts yet."))
        } else {
            // Toggle and delete find the rule by id and build the new list from the settings
            // passed into this composition.
            settings.scripts.forEach { rule ->
                EditorItemRow(
                    title = rule.name.ifBlank { tOr("android.editor.script.unnamed", "Untitled script") },
                    subtitle = scriptSubtitle(rule),
                    enabled = rule.enabled,
                    onToggle = { mutator.setScripts(RuleReducers.setScriptEnabled(settings.scripts, rule.id, it)) },
                    onEdit = { editing = ScriptRuleForm.fromRule(rule); isNew = false },
                    onDelete = { pendingDelete = rule },
                )
            }
        }
    }

    pendingDelete?.let { rule ->
        ConfirmDeleteDialog(
            title = rule.name.ifBlank { rule.id },
            onConfirm = { mutator.setScripts(RuleReducers.deleteScript(settings.scripts, rule.id)) },
            onDismiss = { pendingDelete = null },
        )
    }
}

@Composable
private fun scriptSubtitle(rule: ScriptRule): String {
    // A null or blank phase shows as "both".
    val phase = rule.phase?.takeIf { it.isNotBlank() } ?: "both"
    // A null or blank method falls back to the localized "ANY" label.
    val method = rule.method?.takeIf { it.isNotBlank() } ?: tOr("android.editor.script.any_method", "ANY")
    // Gives " · v" plus the version only when a version is set, otherwise an empty string. For
    // example, phase null, method "GET" and version "2" yield "both · GET · v2", while a null
    // version yields "both · GET".
    val version = rule.version?.takeIf { it.isNotBlank() }?.let { " \u00b7 v$it" }.orEmpty()
    return "$phase \u00b7 $method$version"
}
