package net.cybetec.devtools.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import net.cybetec.devtools.AppUiState
import net.cybetec.devtools.ui.editors.EditorBindings
import net.cybetec.devtools.ui.editors.EditorRoute
import net.cybetec.devtools.ui.editors.SettingsEditorHost

/**
 * The Settings top-level tab — routes between the settings index ([SettingsScreen]) and the editor
 * sub-screens ([SettingsEditorHost]).
 */
@Composable
fun SettingsTab(
    state: AppUiState,
    settingsActions: SettingsActions,
    editorBindings: EditorBindings,
    modifier: Modifier = Modifier,
) {
    // The selected sub-screen is saveable so it survives configuration changes.
    // `null` renders the index ([SettingsScreen]); a non-null route is the active editor's host ([SettingsEditorHost]).
    val selectedEditor = rememberSaveable { mutableStateOf<EditorRoute?>(null) }
    // The index renders the live effective settings from the editor bindings' mutator.
    val settings by editorBindings.mutator.effective.collectAsState()
    // Reading the route into a local lets the else branch receive a non-null EditorRoute, which a
    // second read of the state property would not guarantee. Because the read happens during
    // composition, any write by the navigation or back lambda recomposes this tab and swaps
    // screens. Both lambdas are remembered on the same holder, so recompositions pass the same
    // instances.
    when (val route = selectedEditor.value) {
        // Index level. The navigation lambda is remembered, keyed on the route state holder.
        null -> SettingsScreen(
            state = state,
            settings = settings,
            actions = settingsActions,
            onOpenEditor = remember(selectedEditor) { { route: EditorRoute -> selectedEditor.value = route } },
            modifier = modifier,
        )

        // Inside a sub-screen. Back clears the route, returning to the index.
        else -> SettingsEditorHost(
            route = route,
            bindings = editorBindings,
            onBack = remember(selectedEditor) { { selectedEditor.value = null } },
            modifier = modifier,
        )
    }
}
