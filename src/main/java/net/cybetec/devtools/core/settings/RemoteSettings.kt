package net.cybetec.devtools.core.settings

import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryConfig
import kotlinx.serialization.Serializable

/**
 * Settings DTO.
 * All fields nullable and default to null.
 */
@Serializable
data class RemoteSettings(
    val inspectAllRequests: Boolean? = null,
    val mitmAllHosts: Boolean? = null,
    val ipv6CaptureEnabled: Boolean? = null,

    // External proxy
    val externalProxy: ExternalProxyConfig? = null,

    // DNS
    val dnsServers: List<String>? = null,

    // Streaming
    val streaming: StreamingConfig? = null,

    // Certificate bundle
    val certBundle: CertBundleConfig? = null,

    // Protocol
    val ignoreHosts: List<String>? = null,
    val connectionType: String? = null,

    // Flow interception
    val breakpointRequestPatterns: List<String>? = null,
    val breakpointResponsePatterns: List<String>? = null,
    val blockRules: List<BlockRule>? = null,

    // Scripting
    val scripts: List<ScriptRule>? = null,
    val scriptEngineEnabled: Boolean? = null,

    // Busybro
    val busybroEnabled: Boolean? = null,
    val directusBaseURL: String? = null,
    val federationSigningInMessage: String? = null,

    // Locale
    val localeOverride: String? = null,
    val remoteDeviceLocale: String? = null,

    // Audit
    val auditMode: String? = null,

    // Realtime recovery policy
    val realtimeRecovery: RealtimeRecoveryConfig? = null,

    // SSL proxy domains
    val sslProxyDomains: List<String>? = null,

    // Pause
    val paused: Boolean? = null,
    val pausedDomains: List<String>? = null
)
