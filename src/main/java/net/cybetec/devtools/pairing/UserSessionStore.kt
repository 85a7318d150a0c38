/*
 * Keeps the user session in a preferences file opened through EncryptedPrefs, with one string key
 * per field and the expiry stored as ISO-8601 text. read builds a UserSession only when the access
 * token, refresh token, user id and expiry are all present, and returns null otherwise. All three
 * operations are synchronized on the store instance.
 */
package net.cybetec.devtools.pairing

import android.content.Context
import android.content.SharedPreferences
import net.cybetec.devtools.data.EncryptedPrefs
import net.cybetec.devtools.data.Iso8601

/**
 * Encrypted persistence for the **user** session, kept in its own preferences file.
 */
class UserSessionStore(
  context: Context,
) : UserSessionRepository {
  private val prefs: SharedPreferences = EncryptedPrefs.open(context, PREFS_FILE)

  @Synchronized
  override fun read(): UserSession? {
    val accessToken = prefs.getString(KEY_ACCESS, null) ?: return null
    val refreshToken = prefs.getString(KEY_REFRESH, null) ?: return null
    val userId = prefs.getString(KEY_USER_ID, null) ?: return null
    val expiresAtStr = prefs.getString(KEY_EXPIRES_AT, null) ?: return null
    return try {
      UserSession(
        accessToken = accessToken,
        refreshToken = refreshToken,
        userId = userId,
        email = prefs.getString(KEY_EMAIL, null),
        expiresAt = Iso8601.parse(expiresAtStr),
        displayName = prefs.getString(KEY_DISPLAY_NAME, null),
        authProvider = prefs.getString(KEY_AUTH_PROVIDER, null),
      )
    } catch (_: Exception) {
      // Any exception while building the session, such as one from parsing the stored expiry,
      // gives null instead of propagating.
      null
    }
  }

  @Synchronized
  override fun write(session: UserSession) {
    // A null email, display name or provider passed to putString removes that key, so a later read
    // sees it as absent.
    prefs
      .edit()
      .putString(KEY_ACCESS, session.accessToken)
      .putString(KEY_REFRESH, session.refreshToken)
      .putString(KEY_USER_ID, session.userId)
      .putString(KEY_EMAIL, session.email)
      .putString(KEY_EXPIRES_AT, Iso8601.emitFractional(session.expiresAt))
      .putString(KEY_DISPLAY_NAME, session.displayName)
      .putString(KEY_AUTH_PROVIDER, session.authProvider)
      .apply()
  }

  @Synchronized
  override fun clear() {
    // Removes every key in this file, which holds only the session keys, so hasSession turns false
    // afterwards.
    prefs.edit().clear().apply()
  }

  private companion object {
    const val PREFS_FILE = "cybetec_user_session"
    const val KEY_ACCESS = "session.accessToken"
    const val KEY_REFRESH = "session.refreshToken"
    const val KEY_USER_ID = "session.userId"
    const val KEY_EMAIL = "session.email"
    const val KEY_EXPIRES_AT = "session.expiresAt"
    const val KEY_DISPLAY_NAME = "session.displayName"
    const val KEY_AUTH_PROVIDER = "session.authProvider"
  }
}
