/*
 * Stores each session ring entry as a string under its account key in a SharedPreferences file
 * opened by EncryptedPrefs; reads return null for absent keys.
 */
package net.cybetec.devtools.pairing.ring

import android.content.Context
import android.content.SharedPreferences
import net.cybetec.devtools.data.EncryptedPrefs

/**
 * Session ring backing stored in encrypted shared preferences (`cybetec_user_session_ring`).
 */
class EncryptedPrefsRingBacking(context: Context) : SessionRingBacking {
    private val prefs: SharedPreferences = EncryptedPrefs.open(context, RING_FILE)

    override fun readData(account: String): String? = prefs.getString(account, null)

    override fun writeData(value: String, account: String) {
        // apply() updates memory at once, so a following readData sees the value, but writes to
        // disk later.
        prefs.edit().putString(account, value).apply()
    }

    override fun delete(account: String) {
        prefs.edit().remove(account).apply()
    }

    private companion object {
        const val RING_FILE = "cybetec_user_session_ring"
    }
}
