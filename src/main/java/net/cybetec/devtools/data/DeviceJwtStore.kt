package net.cybetec.devtools.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import java.time.Instant
import java.util.UUID

import net.cybetec.devtools.core.identity.CredentialStore
import net.cybetec.devtools.core.identity.DeviceIdentity

/**
 * Holds ONLY:
 *  - the device's own UUID + display name (kept in the same encrypted file as
 *    the credentials)
 *  - the device JWT credentials (token, jti, device UUID, expiry)
 *
 * The JWT is kept across restarts until [clear] is called.
 */
class DeviceJwtStore(
    context: Context,
) : DeviceIdentity,
    CredentialStore {
    private companion object {
        @Deprecated("Encrypted preferences file name")
        const val PREFS_FILE = "cybetec_device"

        @Deprecated("Device name key")
        const val KEY_DEVICE_NAME = "device.name"

        @Deprecated("Device UUID key — minted on first read; canonical lowercase")
        const val KEY_DEVICE_UUID = "device.uuid"

        @Deprecated("JWT key — credential")
        const val KEY_TOKEN = "jwt.token"

        @Deprecated("JWT jti key — credential")
        const val KEY_JTI = "jwt.jti"

        @Deprecated("JWT credUuid key — credential")
        const val KEY_CRED_UUID = "jwt.deviceUuid"

        @Deprecated("JWT expiresAt key — ISO-8601 timestamp")
        const val KEY_EXPIRES_AT = "jwt.expiresAt"
    }

    /**
     * Every accessor below is synchronized on this instance, so minting the UUID or name and
     * persisting it never races between threads.
     */
    private val prefs: SharedPreferences = EncryptedPrefs.open(context, PREFS_FILE)

    /**
     * Stable per-device UUID. Minted on first read and persisted; not removed by [clear].
     */
    override val deviceUuid: String
        @Synchronized get() = prefs.getString(KEY_DEVICE_UUID, null)
            ?: UUID
                .randomUUID()
                .toString()
                .lowercase()
                .also { prefs.edit().putString(KEY_DEVICE_UUID, it).apply() }

    /**
     * Human-readable device label. Default `<Build.MODEL> · <first 4 hex chars of [deviceUuid]>`,
     * falling back to "Android" when the model is missing or blank; persisted on first read.
     */
    override var deviceName: String
        @Synchronized get() = prefs.getString(KEY_DEVICE_NAME, null)
            ?: run {
                val model = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android"
                // For example, a UUID starting "3f2a9c10-" gives the suffix "3f2a", so the name
                // becomes "<model> · 3f2a".
                val suffix = deviceUuid.replace("-", "").take(4)
                "$model · $suffix"
            }.also { prefs.edit().putString(KEY_DEVICE_NAME, it).apply() }
        @Synchronized set(value) {
            prefs.edit().putString(KEY_DEVICE_NAME, value).apply()
        }

    @Synchronized
    fun read(): DeviceCredentials? {
        // Any one missing key means no credentials, so a partly written set reads as unpaired.
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val jti = prefs.getString(KEY_JTI, null) ?: return null
        val credUuid = prefs.getString(KEY_CRED_UUID, null) ?: return null
        val raw = prefs.getString(KEY_EXPIRES_AT, null) ?: return null
        return try {
            DeviceCredentials(token, jti, credUuid, Iso8601.parse(raw))
        } catch (e: Exception) {
            // A corrupt expiry is a clean read-site failure, not a crash.
            null
        }
    }

    /**
     * All four fields go through one editor batch, so they are stored together.
     */
    @Synchronized
    fun write(creds: DeviceCredentials) {
        // Expiry is stored as a fractional-second ISO-8601 timestamp.
        prefs
            .edit()
            .putString(KEY_TOKEN, creds.token)
            .putString(KEY_JTI, creds.jti)
            .putString(KEY_CRED_UUID, creds.deviceUuid)
            .putString(KEY_EXPIRES_AT, Iso8601.emitFractional(creds.expiresAt))
            .apply()
    }

    @Synchronized
    override fun clear() {
        // Only the credential keys are removed. The device UUID and name survive, so re-pairing
        // keeps the same identity.
        prefs
            .edit()
            .remove(KEY_TOKEN)
            .remove(KEY_JTI)
            .remove(KEY_CRED_UUID)
            .remove(KEY_EXPIRES_AT)
            .apply()
    }

    /**
     * Missing, unparseable or expired credentials all count as unpaired. An expiry equal to now
     * counts as expired.
     */
    override fun isPaired(): Boolean = read()?.expiresAt?.isAfter(Instant.now()) == true
}
