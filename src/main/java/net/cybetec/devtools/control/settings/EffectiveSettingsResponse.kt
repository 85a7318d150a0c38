package net.cybetec.devtools.control.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.cybetec.devtools.core.settings.RemoteSettings

/**
 * Decoded effective-settings response.
 *
 * `data` is a [RemoteSettings] envelope, and the three host fields are optional siblings:
 *
 *  - [sslProxyDomains] — the SSL proxy domain list.
 *  - [breakpointPatterns] — the active breakpoint patterns.
 *  - [connectionType] — the connect mode, kept as a plain `String`.
 *
 * Every field is nullable and defaults to null, so a response that omits any of the keys
 * still parses.
 */
@Serializable
data class EffectiveSettingsResponse(
    val data: RemoteSettings? = null,
    @SerialName("ssl_proxy_domains")
    val sslProxyDomains: List<String>? = null,
    @SerialName("breakpoint_patterns")
    val breakpointPatterns: List<String>? = null,
    @SerialName("connection_type")
    val connectionType: String? = null,
)
