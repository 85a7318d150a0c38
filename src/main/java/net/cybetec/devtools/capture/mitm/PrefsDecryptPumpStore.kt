/*
 * Persists the decrypt-pump flag as one boolean in a private SharedPreferences file, reading false
 * until something is saved.
 */
package net.cybetec.devtools.capture.mitm

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-backed [DecryptPumpStore]. One file, one boolean. */
class PrefsDecryptPumpStore(context: Context) : DecryptPumpStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun load(): Boolean = prefs.getBoolean(KEY, false)

    override fun save(enabled: Boolean) {
        // apply() updates the in-memory value at once and writes to disk later, without reporting
        // failure.
        prefs.edit().putBoolean(KEY, enabled).apply()
    }

    private companion object {
        const val FILE = "cybetec_decrypt_prefs"
        const val KEY = "decrypt_pump_enabled"
    }
}
