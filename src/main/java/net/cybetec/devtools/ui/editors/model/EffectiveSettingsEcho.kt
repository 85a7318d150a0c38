/*
 * Copies the listed fields of the effective AppSettings a device echoes back into a RemoteSettings
 * of the same field names, with no conversion of any value.
 */
package net.cybetec.devtools.ui.editors.model

import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.RemoteSettings

/**
 * device가 에코한 effective 설정([AppSettings]) → [RemoteSettings] 재포장(순수 JVM).
 */
object EffectiveSettingsEcho {
    /**
     * Arguments are passed by name, so parameter order in RemoteSettings does not matter. A
     * property RemoteSettings gains must also be added here, or it keeps its default, or this call
     * stops compiling when it has none.
     */
    fun toRemote(s: AppSettings): RemoteSettings = RemoteSettings(
        inspectAllRequests = s.inspectAllRequests,
        mitmAllHosts = s.mitmAllHosts,
        ipv6CaptureEnabled = s.ipv6CaptureEnabled,
        externalProxy = s.externalProxy,
        dnsServers = s.dnsServers,
        streaming = s.streaming,
        certBundle = s.certBundle,
        ignoreHosts = s.ignoreHosts,
        connectionType = s.connectionType,
        breakpointRequestPatterns = s.breakpointRequestPatterns,
        breakpointResponsePatterns = s.breakpointResponsePatterns,
        blockRules = s.blockRules,
        scripts = s.scripts,
        scriptEngineEnabled = s.scriptEngineEnabled,
        busybroEnabled = s.busybroEnabled,
        directusBaseURL = s.directusBaseURL,
        federationSigningInMessage = s.federationSigningInMessage,
        localeOverride = s.localeOverride,
        remoteDeviceLocale = s.remoteDeviceLocale,
        auditMode = s.auditMode,
        realtimeRecovery = s.realtimeRecovery,
        sslProxyDomains = s.sslProxyDomains,
        paused = s.paused,
        pausedDomains = s.pausedDomains,
    )
}
