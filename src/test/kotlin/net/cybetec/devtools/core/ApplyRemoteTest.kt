/*
 * applyRemote lays every non-null RemoteSettings field over AppSettings and returns the merged
 * settings with the names of the fields whose value really changed.
 * AndroidSettingsRepository.applyRemote does the same against its own current settings, with
 * scripts gated by the script engine flag.
 */
package net.cybetec.devtools.core

import net.cybetec.devtools.control.settings.AndroidSettingsRepository
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.ScriptRule
import net.cybetec.devtools.core.settings.RemoteSettings
import net.cybetec.devtools.core.settings.applyRemote
import org.junit.Assert.assertEquals
import org.junit.Test

class ApplyRemoteTest {
    @Test
    fun overlaysPresentFieldsAndReportsOnlyRealChanges() {
        val prior = AppSettings.default.copy(mitmAllHosts = true, ignoreHosts = listOf("a.com"))
        val remote = RemoteSettings(
            mitmAllHosts = true, // same value: not a change
            ignoreHosts = listOf("b.com"),
            auditMode = "strict",
            pausedDomains = listOf("x.com"),
        )
        // nowEpochMs is stamped into auditModeObservedAt when auditMode is applied, here 42.
        val (merged, changed) = applyRemote(prior, remote, nowEpochMs = 42L)
        // mitmAllHosts is equal on both sides, so it is left out. The names follow the order
        // ignoreHosts, auditMode, pausedDomains.
        assertEquals(listOf("ignoreHosts", "auditMode", "pausedDomains"), changed)
        assertEquals(listOf("b.com"), merged.ignoreHosts)
        assertEquals(true, merged.mitmAllHosts)
        assertEquals(42L, merged.auditModeObservedAt)
        // Absent (null) remote fields keep the local value.
        assertEquals(prior.dnsServers, merged.dnsServers)
        // Applying the same remote a second time changes nothing, so the list is empty.
        assertEquals(emptyList<String>(), applyRemote(merged, remote, 99L).second)
    }

    @Test
    fun repositoryReportsScriptsOnlyAsTheEngineGateLetsThemThrough() {
        // Only applyRemote feeds settings into this repository.
        val repo = AndroidSettingsRepository({ null })
        val scripts = listOf(ScriptRule(id = "s1", name = "s", code = "function onRequest(r){}"))
        // Engine off: the scripts are gated out, so they are not a change.
        assertEquals(emptyList<String>(), repo.applyRemote(RemoteSettings(scripts = scripts), 1L))
        assertEquals(emptyList<ScriptRule>(), repo.current().scripts)
        // Turning the engine on lets them through: now "scripts" changed.
        assertEquals(listOf("scripts", "scriptEngineEnabled"), repo.applyRemote(RemoteSettings(scripts = scripts, scriptEngineEnabled = true), 2L))
        assertEquals(scripts, repo.current().scripts)
    }
}
