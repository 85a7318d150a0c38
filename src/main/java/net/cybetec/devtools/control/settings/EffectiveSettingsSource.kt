package net.cybetec.devtools.control.settings

import net.cybetec.devtools.core.settings.RemoteSettings

/**
 * Fetch seam for the effective settings, so callers can be tested with a fake source.
 */
fun interface EffectiveSettingsSource {
    /**
     * Fetch the effective settings for [deviceUuid]; null when they could not be fetched (local
     * settings are then kept).
     */
    fun fetchEffective(deviceUuid: String): RemoteSettings?
}
