package net.cybetec.devtools.core.settings

import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryConfig
import kotlinx.serialization.Serializable

/**
 * All app-level settings that persist across sessions.
 *
 * **Forward/backward compatibility:** every field has a default value, so payloads
 * missing newer fields still decode.
 */
@Serializable
data class AppSettings(
    val inspectAllRequests: Boolean = false,
    val mitmAllHosts: Boolean = false,
    val ipv6CaptureEnabled: Boolean = false,
    val externalProxy: ExternalProxyConfig = ExternalProxyConfig.disabled,
    /** Pinned DNS list. */
    val dnsServers: List<String> = DEFAULT_DNS_SERVERS,
    /** Streaming analysis configuration. */
    val streaming: StreamingConfig = StreamingConfig.disabled,
    /** Have we already seeded our first-launch defaults? Idempotency guard. */
    val didApplyFirstRunDefaults: Boolean = false,
    /** Certificate bundle configuration. */
    val certBundle: CertBundleConfig = CertBundleConfig.disabled,
    /** Hosts to pass through without TLS interception. */
    val ignoreHosts: List<String> = emptyList(),
    /** Connection type; defaults to "vpn". */
    val connectionType: String = "vpn",
    /** URL patterns for breakpoints on requests. */
    val breakpointRequestPatterns: List<String> = emptyList(),
    /** URL patterns for breakpoints on responses. */
    val breakpointResponsePatterns: List<String> = emptyList(),
    /** Block rules for matched URL patterns. */
    val blockRules: List<BlockRule> = emptyList(),
    /** User scripts. */
    val scripts: List<ScriptRule> = emptyList(),
    /** Master switch for the script engine. Default false. */
    val scriptEngineEnabled: Boolean = false,
    val busybroEnabled: Boolean = false,
    val directusBaseURL: String = "",
    val federationSigningInMessage: String = "",
    /** Locale override; null = none. */
    val localeOverride: String? = null,
    /** User-selected locale tag. Empty = not set. */
    val userLocale: String = "",
    /** Last-observed locale from a connected remote device. Empty = not set. */
    val remoteDeviceLocale: String = "",
    /** Most recent audit-gate determination, or null if not yet determined. */
    val auditMode: String? = null,
    /** Time at which `auditMode` was last determined. Null = never. */
    val auditModeObservedAt: Long? = null,
    /** Realtime recovery options. Null = use defaults; read via [effectiveRealtimeRecovery]. */
    val realtimeRecovery: RealtimeRecoveryConfig? = null,
    /** Host suffixes eligible for HTTPS interception. */
    val sslProxyDomains: List<String> = emptyList(),
    /** Global recording off-switch. */
    val paused: Boolean = false,
    /** Per-domain "don't record" list. */
    val pausedDomains: List<String> = emptyList(),
) {
    /** [realtimeRecovery], falling back to the default configuration. */
    val effectiveRealtimeRecovery: RealtimeRecoveryConfig
        get() = realtimeRecovery ?: RealtimeRecoveryConfig.DEFAULT

    /**
     * Holds the default values that the constructor parameters read, so a payload missing those
     * fields decodes to these values.
     */
    companion object {
        /**
         * Default for dnsServers, used both for new settings and for stored payloads that lack the
         * field.
         */
        val DEFAULT_DNS_SERVERS: List<String> = listOf("8.8.8.8", "1.1.1.1")
        /**
         * Same value as the connectionType default, which is written as a literal and does not
         * read this constant, so the two have to be kept equal by hand.
         */
        const val DEFAULT_CONNECTION_TYPE = "vpn"
        /**
         * Every field at its default. All properties are val, so one shared instance serves every
         * caller, and changes go through copy().
         */
        val default: AppSettings = AppSettings()
    }
}
