/*
 * Serializable certificate bundle server settings; every field has a default, so missing keys
 * decode to the disabled values.
 */
package net.cybetec.devtools.core.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CertBundleConfig(
  val enabled: Boolean = false,
  @SerialName("serverURL") val serverUrl: String = "",
  val username: String? = null,
  val password: String? = null,
) {
  companion object {
    val disabled = CertBundleConfig()
  }
}
