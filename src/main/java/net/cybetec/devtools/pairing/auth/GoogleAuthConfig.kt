package net.cybetec.devtools.pairing.auth

/**
 * Build-time Google sign-in configuration.
 *
 * A build with no Web client ID is treated as *not configured* (see [isConfigured]).
 */
class GoogleAuthConfig(
  val webClientId: String = "",
) {
  /**
   * A whitespace-only ID also counts as not configured.
   */
  val isConfigured: Boolean get() = webClientId.isNotBlank()

  companion object {
    // No Web client ID is wired in yet, so the default (empty) value is used.
    fun fromBuildConfig(): GoogleAuthConfig = GoogleAuthConfig()
  }
}
