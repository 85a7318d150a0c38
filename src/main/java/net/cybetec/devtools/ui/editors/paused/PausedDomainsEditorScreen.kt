/*
 * Shows a pause-capture settings screen with two controls. One is a switch bound to
 * AppSettings.paused, and the other is an editable host list bound to AppSettings.pausedDomains.
 * The screen keeps no state of its own: every edit goes through the SettingsMutator, and the
 * screen shows whatever AppSettings it is next composed with.
 */
package net.cybetec.devtools.ui.editors.paused

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.SettingsMutator
import net.cybetec.devtools.ui.editors.components.AddValueRow
import net.cybetec.devtools.ui.editors.components.EditorDivider
import net.cybetec.devtools.ui.editors.components.EditorEmpty
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader
import net.cybetec.devtools.ui.editors.components.EditorSwitchRow
import net.cybetec.devtools.ui.editors.components.ValueRow
import net.cybetec.devtools.ui.editors.model.HostScope

/**
 * Pause capture editor.
 *
 * Two controls over the same settings blob:
 *  - **Pause all capture** — the master [AppSettings.paused] switch (keeps the
 *    tunnel up but suppresses every captured entry until toggled off).
 *  - **Paused hosts** — [AppSettings.pausedDomains], one `host`/`*.host` per entry;
 *    traffic to those hosts is captured but held paused.
 */
@Composable
fun PausedDomainsEditorScreen(
    settings: AppSettings,
    mutator: SettingsMutator,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EditorScaffold(tOr("android.editor.paused.title", "Paused domains"), onBack, modifier) {
        // ---- Master switch ------------------------------------------------
        EditorSwitchRow(
            title = tOr("android.editor.paused.all", "Pause all capture"),
            help = tOr(
                "android.editor.paused.all_help",
                "Keeps the tunnel up but suppresses every captured entry until turned back on.",
            ),
            checked = settings.paused,
            onCheckedChange = { mutator.setPaused(it) },
        )
        EditorDivider()

        // ---- Paused hosts (plain host list) --------------------------------
        EditorSectionHeader(tOr("android.editor.paused.hosts", "Paused hosts"))
        EditorHint(tOr(
            "android.editor.paused.hosts_help",
            "Traffic to these hosts is captured but held paused. example.com or *.example.com.",
        ))
        // Both the remove and add lambdas build their new list from this snapshot. A second edit
        // sees the first only after settings are updated and the screen recomposes.
        val hosts = settings.pausedDomains
        // An empty list shows a placeholder instead of rows. The add row below is shown in both
        // cases, so the first host can always be entered.
        if (hosts.isEmpty()) {
            EditorEmpty(tOr("android.editor.paused.empty", "No paused hosts."))
        } else {
            // Each row's remove callback passes its own host string to HostScope.remove. The
            // resulting list replaces the stored one in full.
            hosts.forEach { host ->
                ValueRow(host, onRemove = { mutator.setPausedDomains(HostScope.remove(hosts, host)) })
            }
        }
        // The typed text goes unchanged to HostScope.add. The Uri keyboard type only affects which
        // keyboard is offered, not what input is accepted.
        AddValueRow(
            hint = tOr("android.editor.paused.add_hint", "example.com or *.example.com"),
            onAdd = { raw -> mutator.setPausedDomains(HostScope.add(hosts, raw)) },
            keyboardType = KeyboardType.Uri,
        )
    }
}
