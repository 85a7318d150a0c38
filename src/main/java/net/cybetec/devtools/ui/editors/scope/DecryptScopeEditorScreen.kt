/*
 * Renders an editor for the TLS-decryption host list and its decrypt-all switch. It reads current
 * values from AppSettings and sends every change back through SettingsMutator. No local state is
 * held: each composition rebuilds the switch, the host rows and the add row from settings, and
 * each edit hands the mutator a whole new list built by HostScope.
 */
package net.cybetec.devtools.ui.editors.scope

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.editors.SettingsMutator
import net.cybetec.devtools.ui.editors.components.EditorDivider
import net.cybetec.devtools.ui.editors.components.EditorEmpty
import net.cybetec.devtools.ui.editors.components.EditorHint
import net.cybetec.devtools.ui.editors.components.EditorSectionHeader
import net.cybetec.devtools.ui.editors.components.EditorSwitchRow
import net.cybetec.devtools.ui.editors.components.AddValueRow
import net.cybetec.devtools.ui.editors.components.ValueRow
import net.cybetec.devtools.ui.editors.components.EditorScaffold
import net.cybetec.devtools.ui.editors.model.HostScope

/**
 * View + edit the MITM TLS-decryption host list and its decrypt-all toggle.
 */
@Composable
fun DecryptScopeEditorScreen(
  settings: AppSettings,
  mutator: SettingsMutator,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  EditorScaffold(tOr("android.editor.scope.title", "Decrypt scope"), onBack, modifier) {
    // The switch mirrors the stored value rather than remembered state, so a toggle shows only
    // once updated settings reach this composable again.
    val mitmAll = settings.mitmAllHosts
    EditorSwitchRow(
      tOr("android.editor.scope.all", "Decrypt all hosts"),
      tOr(
        "android.editor.scope.all_help",
        "Overrides the list below and decrypts every in-scope host. Off by default.",
      ),
      checked = mitmAll,
      onCheckedChange = { mutator.setMitmAllHosts(it) },
    )
    EditorDivider()
    EditorSectionHeader(tOr("android.editor.scope.hosts", "Decrypted hosts"))
    EditorHint(
      tOr(
        "android.editor.scope.hosts_help",
        "example.com matches that host; *.example.com matches it and every subdomain. Only this app and apps that opted into your user CA are decryptable — system-wide needs a rooted device.",
      ),
    )
    // Both the remove and add callbacks build from this snapshot, so each edit starts from the
    // list as of the last composition.
    val hosts = settings.sslProxyDomains
    // With no hosts a placeholder replaces the rows, while the add row below still appears.
    if (hosts.isEmpty()) {
      EditorEmpty(tOr("android.editor.scope.empty", "No hosts yet — add one below."))
    } else {
      hosts.forEach { host ->
        ValueRow(host, onRemove = { mutator.setSslProxyDomains(HostScope.remove(hosts, host)) })
      }
    }
    // Raw input goes to HostScope.add unchanged, with the URI keyboard for typing host names.
    AddValueRow(
      hint = tOr("android.editor.scope.add_hint", "example.com or *.example.com"),
      onAdd = { raw -> mutator.setSslProxyDomains(HostScope.add(hosts, raw)) },
      keyboardType = KeyboardType.Uri,
    )
  }
}
