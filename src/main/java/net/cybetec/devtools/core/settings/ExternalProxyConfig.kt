/*
 * Serializable external proxy settings; every field has a default, so disabled, built with no
 * arguments, has enabled false, an empty host and port 0.
 */
package net.cybetec.devtools.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class ExternalProxyConfig(
  val enabled: Boolean = false,
  val host: String = "",
  val port: Int = 0,
  val username: String? = null,
  val password: String? = null,
) {
  companion object {
    val disabled = ExternalProxyConfig()
  }
}
