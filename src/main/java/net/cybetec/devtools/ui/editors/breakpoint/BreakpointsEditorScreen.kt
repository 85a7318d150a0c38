/*
 * Builds the breakpoints editor from the current settings: a request-phase pattern section, a
 * response-phase pattern section, then the paused-request panel. Each section only shows the list
 * it is given and reports add or remove actions upward. The caller computes each new list with
 * HostScope and hands the whole list to the mutator, so the settings object is never edited in
 * place.
 */
package net.cybetec.devtools.ui.editors.breakpoint

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.BreakpointBindings
import net.cybetec.devtools.ui.editors.SettingsMutator
import net.cybetec.devtools.ui.editors.components.CountChip
import net.cybetec.devtools.ui.editors.components.AddValueRow
import net.cybetec.devtools.ui.editors.components.EditorDivider
import net.cybetec.devtools.ui.editors.components.EditorEmpty
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.components.ValueRow
import net.cybetec.devtools.ui.editors.model.HostScope

/** Breakpoints editor: request/response URL pattern lists + the paused-request panel.
 *  Uses the shared [HostScope] pattern add/remove. */
@Composable
fun BreakpointsEditorScreen(
    settings: AppSettings,
    mutator: SettingsMutator,
    breakpoints: BreakpointBindings,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EditorScaffold(title = tOr("android.editor.bp.title", "Breakpoints"), onBack = onBack, modifier = modifier) {
        EditorHint(tOr(
            "android.editor.bp.help",
            "A request matching a request-phase pattern pauses before it goes upstream; a response-phase pattern pauses the response before it returns. example.com/path or *.example.com/*.",
        ))
        // Add and remove both start from the list read at this composition, so each edit replaces
        // the whole request list with one derived from what is shown.
        PatternSection(
            title = tOr("android.editor.bp.request", "Request breakpoints"),
            patterns = settings.breakpointRequestPatterns,
            emptyText = tOr("android.editor.bp.request_empty", "No request breakpoints."),
            addHint = tOr("android.editor.bp.add_hint", "example.com/path"),
            onAdd = { raw -> mutator.setBreakpointRequestPatterns(HostScope.add(settings.breakpointRequestPatterns, raw)) },
            onRemove = { p -> mutator.setBreakpointRequestPatterns(HostScope.remove(settings.breakpointRequestPatterns, p)) },
        )
        EditorDivider()
        // Same wiring as the request section, but it reads and writes only the response-phase
        // list; the add hint text is shared.
        PatternSection(
            title = tOr("android.editor.bp.response", "Response breakpoints"),
            patterns = settings.breakpointResponsePatterns,
            emptyText = tOr("android.editor.bp.response_empty", "No response breakpoints."),
            addHint = tOr("android.editor.bp.add_hint", "example.com/path"),
            onAdd = { raw -> mutator.setBreakpointResponsePatterns(HostScope.add(settings.breakpointResponsePatterns, raw)) },
            onRemove = { p -> mutator.setBreakpointResponsePatterns(HostScope.remove(settings.breakpointResponsePatterns, p)) },
        )
        EditorDivider()
        EditorSectionHeader(tOr("android.editor.bp.paused", "Paused request"))
        // The breakpoint bindings are passed on unchanged; this screen adds no logic around the
        // paused request.
        PausedRequestPanel(bindings = breakpoints)
    }
}

@Composable
private fun PatternSection(
    title: String,
    patterns: List<String>,
    emptyText: String,
    addHint: String,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The chip shows the list size, so an empty list shows 0 next to the empty-state text.
    EditorSectionHeader(title) { CountChip(patterns.size) }
    if (patterns.isEmpty()) {
        EditorEmpty(text = emptyText)
    } else {
        // Each row's remove callback is remembered per pattern and also keyed on onRemove, so a
        // new handler gives a fresh closure rather than a stale one.
        patterns.forEach { p ->
            val remove = remember(p, onRemove) { { onRemove(p) } }
            ValueRow(value = p, onRemove = remove)
        }
    }
    // The add row is shown even when the list is empty, and it uses a URI keyboard because entries
    // are host and path patterns.
    AddValueRow(hint = addHint, onAdd = onAdd, keyboardType = KeyboardType.Uri)
}
