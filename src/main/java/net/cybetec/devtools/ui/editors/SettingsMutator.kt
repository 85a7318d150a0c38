package net.cybetec.devtools.ui.editors

import kotlinx.coroutines.flow.StateFlow

import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.ScriptRule
import net.cybetec.devtools.core.settings.SettingsRepository
import net.cybetec.devtools.ui.editors.model.EffectiveSettingsEcho

/**
 * The settings write path for the editors: each setter copies the current settings with one field
 * changed and applies the result through [SettingsRepository.applyRemote], stamped with [now].
 *
 * The new settings are converted with `EffectiveSettingsEcho.toRemote` before being applied.
 */
class SettingsMutator(
    private val repo: SettingsRepository,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** The live effective settings — what every editor observes. */
    val effective: StateFlow<AppSettings> get() = repo.effective

    fun current(): AppSettings = repo.current()

    /** Apply [mutate] to the current settings and hand the result to the repository. */
    private inline fun write(mutate: (AppSettings) -> AppSettings) {
        // Rebuilt from repo.current() at call time, so each setter changes only its own field and
        // carries every other field over as currently stored.
        val next = mutate(repo.current())
        // The timestamp is taken once per write, after the new settings are built.
        repo.applyRemote(EffectiveSettingsEcho.toRemote(next), now())
    }

    fun setBlockRules(rules: List<BlockRule>) = write { it.copy(blockRules = rules) }
    fun setScripts(scripts: List<ScriptRule>) = write { it.copy(scripts = scripts) }
    fun setScriptEngineEnabled(enabled: Boolean) = write { it.copy(scriptEngineEnabled = enabled) }
    fun setBreakpointRequestPatterns(patterns: List<String>) =
        write { it.copy(breakpointRequestPatterns = patterns) }
    fun setBreakpointResponsePatterns(patterns: List<String>) =
        write { it.copy(breakpointResponsePatterns = patterns) }
    fun setSslProxyDomains(domains: List<String>) = write { it.copy(sslProxyDomains = domains) }
    // Stored apart from sslProxyDomains, so toggling this leaves that list as it was.
    fun setMitmAllHosts(enabled: Boolean) = write { it.copy(mitmAllHosts = enabled) }
    fun setPausedDomains(domains: List<String>) = write { it.copy(pausedDomains = domains) }
    // Independent of pausedDomains. This flag does not change that list.
    fun setPaused(paused: Boolean) = write { it.copy(paused = paused) }
}
