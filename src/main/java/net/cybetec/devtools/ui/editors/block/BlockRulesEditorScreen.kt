/*
 * Shows the block-rule list from AppSettings and uses local Compose state to switch between that
 * list and a single-rule editor. Each change (save, enable toggle, delete) builds a new list with
 * a RuleReducers function and passes it to SettingsMutator.setBlockRules, so the screen never
 * changes the list in place. Deletes go through a confirmation dialog. A tester above the list
 * runs BlockRuleEngine.firstMatch on a typed method and URL against the current rules.
 */
package net.cybetec.devtools.ui.editors.block

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import net.cybetec.devtools.control.block.BlockRuleEngine
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.SettingsMutator
import net.cybetec.devtools.ui.editors.components.ConfirmDeleteDialog
import net.cybetec.devtools.ui.editors.components.CountChip
import net.cybetec.devtools.ui.editors.components.EditorEmpty
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorItemRow
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader
import net.cybetec.devtools.ui.editors.model.BlockRuleForm
import net.cybetec.devtools.ui.editors.model.RuleReducers

/** Block rules ([BlockRule]) editor. Each rule's
 *  [net.cybetec.devtools.core.settings.BlockAction] type is one of `block` / `drop` / `mock` / `script`. */
@Composable
fun BlockRulesEditorScreen(
    settings: AppSettings,
    mutator: SettingsMutator,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read fresh on each recomposition; the callbacks below capture this snapshot and pass it to
    // the reducers.
    val rules = settings.blockRules
    // A non-null form means the editor is open; null shows the list.
    var editing by remember { mutableStateOf<BlockRuleForm?>(null) }
    // Set just before `editing` in the same click handler, so the editor gets the add-or-edit flag
    // on the same recomposition.
    var isNew by remember { mutableStateOf(false) }
    // The rule awaiting delete confirmation; the dialog stays open while this is non-null.
    var deleting by remember { mutableStateOf<BlockRule?>(null) }

    // On save the rule is upserted into the list and the editor closes; onBack closes it without
    // writing anything.
    editing?.let {
        BlockRuleEditor(
            initial = it,
            isNew = isNew,
            onSave = { rule ->
                mutator.setBlockRules(RuleReducers.upsertBlockRule(rules, rule))
                editing = null
            },
            onBack = { editing = null },
            modifier = modifier,
        )
        // Returning early hides the list and the delete dialog while editing; the remembered state
        // survives, so the list comes back when `editing` is cleared.
        return
    }

    EditorScaffold(
        title = tOr("android.editor.block.title", "Block rules"),
        onBack = onBack,
        modifier = modifier,
        actions = {
            TextButton(onClick = {
                isNew = true
                editing = BlockRuleForm()
            }) { Text(tOr("android.editor.block.add", "+ Add rule")) }
        },
    ) {
        EditorHint(tOr("android.editor.block.help",
            "The first enabled rule whose method + URL pattern match wins. Block denies, Drop kills the connection, Mock returns a synthetic response, Script runs an inline JS hook."))
        // The tester checks the saved rules only, not a form that is still being edited.
        MatchTester(rules)
        EditorSectionHeader(tOr("android.editor.block.rules", "Rules"), trailing = { CountChip(rules.size) })
        if (rules.isEmpty()) {
            EditorEmpty(tOr("android.editor.block.empty", "No block rules yet."))
        } else {
            rules.forEach { rule ->
                EditorItemRow(
                    title = rule.pattern,
                    subtitle = ruleSubtitle(rule),
                    enabled = rule.enabled,
                    onToggle = { mutator.setBlockRules(RuleReducers.setBlockRuleEnabled(rules, rule.id, it)) },
                    onEdit = {
                        isNew = false
                        editing = BlockRuleForm.fromRule(rule)
                    },
                    onDelete = { deleting = rule },
                )
            }
        }
    }

    deleting?.let { target ->
        ConfirmDeleteDialog(
            title = target.pattern,
            onConfirm = {
                mutator.setBlockRules(RuleReducers.deleteBlockRule(rules, target.id))
            },
            onDismiss = { deleting = null },
        )
    }
}

/** `BLOCK · POST /v1/charge · cap 3`. */
@Composable
private fun ruleSubtitle(rule: BlockRule): String {
    // With maxRuns 3 the placeholder is filled to give the "· cap 3" text; with no cap this part
    // is empty.
    val capPart = rule.maxRuns?.let { tOr("android.editor.block.cap", "· cap {n}", "n" to it) } ?: ""
    // A null or blank method is shown as the ANY label.
    val method = rule.method?.takeIf { it.isNotBlank() } ?: tOr("android.editor.block.any_method", "ANY")
    // For action type "block", method POST and cap 3 this gives "BLOCK · POST · cap 3". With no
    // cap the string ends in a space, which trim removes: "BLOCK · ANY".
    return "${rule.action.type.uppercase()} · $method $capPart".trim()
}

/** "Test matching": runs [BlockRuleEngine.firstMatch] on the entered method and URL. */
@Composable
private fun MatchTester(rules: List<BlockRule>) {
    var method by remember { mutableStateOf("GET") }
    var url by remember { mutableStateOf("") }
    // Runs again on every keystroke because it is recomputed at composition. A blank URL skips the
    // engine entirely, and a blank method is tested as GET.
    val result = if (url.isNotBlank()) BlockRuleEngine.firstMatch(method.ifBlank { "GET" }, url, rules) else null
    OutlinedTextField(
        value = method, onValueChange = { method = it }, singleLine = true,
        label = { Text(tOr("android.editor.block.test_method", "Method")) },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = url, onValueChange = { url = it }, singleLine = true,
        label = { Text(tOr("android.editor.block.test_url", "URL")) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        modifier = Modifier.fillMaxWidth(),
    )
    // Nothing is shown until a URL is typed, which matches when `result` is computed.
    if (url.isNotBlank()) {
        val message = if (result != null)
            tOr("android.editor.block.test_match", "Matches: {pattern} ({action})", "pattern" to result.pattern, "action" to result.action.type)
        else
            tOr("android.editor.block.test_none", "No rule matches")
        Text(
            message,
            style = MaterialTheme.typography.bodySmall,
            color = if (result != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
        )
    }
}
