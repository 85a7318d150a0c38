/*
 * Combines a global and a device-specific RemoteSettings into one. Each plain field takes the
 * device value when it is non-null and falls back to the global value otherwise. Block rules and
 * scripts are instead merged by id through two matching helpers.
 */
package net.cybetec.devtools.control.settings

import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.RemoteSettings
import net.cybetec.devtools.core.settings.ScriptRule

object EffectiveSettingsMerge {
    fun merge(global: RemoteSettings?, device: RemoteSettings?): RemoteSettings {
        // A null input is replaced by a default RemoteSettings(), so merge never fails on missing
        // global or device settings.
        val g = global ?: RemoteSettings()
        val d = device ?: RemoteSettings()
        // The device-specific value wins when present. Block rules and scripts
        // are unioned by id instead (device wins on the same id).
        return RemoteSettings(
            inspectAllRequests = d.inspectAllRequests ?: g.inspectAllRequests,
            mitmAllHosts = d.mitmAllHosts ?: g.mitmAllHosts,
            ipv6CaptureEnabled = d.ipv6CaptureEnabled ?: g.ipv6CaptureEnabled,
            externalProxy = d.externalProxy ?: g.externalProxy,
            dnsServers = d.dnsServers ?: g.dnsServers,
            streaming = d.streaming ?: g.streaming,
            certBundle = d.certBundle ?: g.certBundle,
            ignoreHosts = d.ignoreHosts ?: g.ignoreHosts,
            connectionType = d.connectionType ?: g.connectionType,
            breakpointRequestPatterns = d.breakpointRequestPatterns ?: g.breakpointRequestPatterns,
            breakpointResponsePatterns = d.breakpointResponsePatterns ?: g.breakpointResponsePatterns,
            blockRules = unionBlockRules(g.blockRules, d.blockRules),
            scripts = unionScripts(g.scripts, d.scripts),
            scriptEngineEnabled = d.scriptEngineEnabled ?: g.scriptEngineEnabled,
            busybroEnabled = d.busybroEnabled ?: g.busybroEnabled,
            directusBaseURL = d.directusBaseURL ?: g.directusBaseURL,
            federationSigningInMessage = d.federationSigningInMessage ?: g.federationSigningInMessage,
            localeOverride = d.localeOverride ?: g.localeOverride,
            remoteDeviceLocale = d.remoteDeviceLocale ?: g.remoteDeviceLocale,
            auditMode = d.auditMode ?: g.auditMode,
            realtimeRecovery = d.realtimeRecovery ?: g.realtimeRecovery,
            sslProxyDomains = d.sslProxyDomains ?: g.sslProxyDomains,
            paused = d.paused ?: g.paused,
            pausedDomains = d.pausedDomains ?: g.pausedDomains,
        )
    }

    // Union by id, device overriding same-id entries. If neither side sends the
    // field, keep it absent (null).
    private fun unionBlockRules(global: List<BlockRule>?, device: List<BlockRule>?): List<BlockRule>? {
        // Returns null only when both sides are null. An empty list from either side yields a
        // list, so an explicitly empty rule set stays distinct from an absent one.
        if (global == null && device == null) return null
        // The linked map keeps first-insertion order: a global id keeps its position even when the
        // device replaces it, and device-only ids go at the end. For example, global [a, b] and
        // device [b', c] give [a, b', c].
        val byId = linkedMapOf<String, BlockRule>()
        // If one list repeats an id, the later entry wins within that list.
        global.orEmpty().forEach { byId[it.id] = it }
        device.orEmpty().forEach { byId[it.id] = it }
        return byId.values.toList()
    }

    private fun unionScripts(global: List<ScriptRule>?, device: List<ScriptRule>?): List<ScriptRule>? {
        // Follows the same null, order and override rules as unionBlockRules, applied to scripts.
        if (global == null && device == null) return null
        val byId = linkedMapOf<String, ScriptRule>()
        global.orEmpty().forEach { byId[it.id] = it }
        device.orEmpty().forEach { byId[it.id] = it }
        return byId.values.toList()
    }
}
