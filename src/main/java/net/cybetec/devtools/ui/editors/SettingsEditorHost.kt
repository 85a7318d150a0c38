package net.cybetec.devtools.ui.editors

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.block.BlockRulesEditorScreen
import net.cybetec.devtools.ui.editors.breakpoint.BreakpointsEditorScreen
import net.cybetec.devtools.ui.editors.devices.DevicesEditorScreen
import net.cybetec.devtools.ui.editors.paused.PausedDomainsEditorScreen
import net.cybetec.devtools.ui.editors.scope.DecryptScopeEditorScreen
import net.cybetec.devtools.ui.editors.script.ScriptsEditorScreen

/**
 * The display title for an [EditorRoute]. Localised via [tOr], falling back to the English text.
 */
@Composable
fun editorRouteTitle(route: EditorRoute): String = when (route) {
    // With no else branch this when stays exhaustive, so adding an EditorRoute fails to compile
    // until it gets a title here.
    EditorRoute.BLOCK_RULES    -> tOr("android.editor.block.title", "Block rules")
    EditorRoute.SCRIPTS        -> tOr("android.editor.script.title", "Scripts")
    EditorRoute.BREAKPOINTS    -> tOr("android.editor.bp.title", "Breakpoints")
    EditorRoute.DECRYPT_SCOPE  -> tOr("android.editor.scope.title", "Decrypt scope")
    EditorRoute.PAUSED_DOMAINS -> tOr("android.editor.paused.title", "Paused domains")
    EditorRoute.DEVICES        -> tOr("android.editor.devices.title", "Devices")
}

/**
 * One-line description shown with the route's title. As with the title, the English text is used
 * when tOr finds no translation.
 */
@Composable
fun editorRouteSubtitle(route: EditorRoute): String = when (route) {
    EditorRoute.BLOCK_RULES    -> tOr("android.editor.block.sub", "Block, drop, mock or script requests")
    EditorRoute.SCRIPTS        -> tOr("android.editor.script.sub", "Rewrite requests and responses with JS")
    EditorRoute.BREAKPOINTS    -> tOr("android.editor.bp.sub", "Pause requests and responses to inspect")
    EditorRoute.DECRYPT_SCOPE  -> tOr("android.editor.scope.sub", "Which hosts' HTTPS to decrypt")
    EditorRoute.PAUSED_DOMAINS -> tOr("android.editor.paused.sub", "Hosts whose capture is paused")
    EditorRoute.DEVICES        -> tOr("android.editor.devices.sub", "Your paired devices")
}

/**
 * Renders the editor for the selected [route]. The settings editors read from the shared
 * [bindings]`.mutator.effective` snapshot; the breakpoints and devices editors also get
 * [bindings]`.breakpoints` and [bindings]`.devices`.
 */
@Composable
fun SettingsEditorHost(
    route: EditorRoute,
    bindings: EditorBindings,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collected once for every route, so each settings editor gets the same snapshot and
    // recomposes whenever the repository's effective settings change.
    val settings by bindings.mutator.effective.collectAsState()
    when (route) {
        EditorRoute.BLOCK_RULES -> BlockRulesEditorScreen(
            settings = settings,
            mutator = bindings.mutator,
            onBack = onBack,
            modifier = modifier,
        )
        EditorRoute.SCRIPTS -> ScriptsEditorScreen(
            settings = settings,
            mutator = bindings.mutator,
            onBack = onBack,
            modifier = modifier,
        )
        // Besides the settings and mutator that every settings editor takes, breakpoints also gets
        // bindings.breakpoints, passed in as breakpoints.
        EditorRoute.BREAKPOINTS -> BreakpointsEditorScreen(
            settings = settings,
            mutator = bindings.mutator,
            breakpoints = bindings.breakpoints,
            onBack = onBack,
            modifier = modifier,
        )
        EditorRoute.DECRYPT_SCOPE -> DecryptScopeEditorScreen(
            settings = settings,
            mutator = bindings.mutator,
            onBack = onBack,
            modifier = modifier,
        )
        EditorRoute.PAUSED_DOMAINS -> PausedDomainsEditorScreen(
            settings = settings,
            mutator = bindings.mutator,
            onBack = onBack,
            modifier = modifier,
        )
        // Devices takes no settings or mutator. It works only from bindings.devices, passed in as
        // directory.
        EditorRoute.DEVICES -> DevicesEditorScreen(
            directory = bindings.devices,
            onBack = onBack,
            modifier = modifier,
        )
    }
}
