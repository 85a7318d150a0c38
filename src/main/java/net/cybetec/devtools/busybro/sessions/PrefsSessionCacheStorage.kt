package net.cybetec.devtools.busybro.sessions

import android.content.Context

/**
 * [BusyBroSessionCache.Storage] backed by a dedicated private SharedPreferences file.
 * This class is a plain key->string map, agnostic to what it stores.
 */
class PrefsSessionCacheStorage(context: Context) : BusyBroSessionCache.Storage {

    /**
     * applicationContext keeps this long-lived storage from holding on to an Activity context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("cybetec_busybro_cache", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun set(key: String, value: String?) {
        prefs.edit().apply {
            // A null value removes the key, so a later get returns null, as for a key never set.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }
}
