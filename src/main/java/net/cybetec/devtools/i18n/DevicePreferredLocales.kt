/*
 * Turns the device's adjusted default locale list into language tags in preference order, skipping
 * null entries, empty tags and "und".
 */
package net.cybetec.devtools.i18n

import androidx.core.os.LocaleListCompat

/**
 * 描述：获取设备 Locale 偏好列表并转成 tag 列表。
 */
internal object DevicePreferredLocales {
    fun current(): List<String> {
        val locales = LocaleListCompat.getAdjustedDefault()
        val tags = ArrayList<String>(locales.size())
        for (index in 0 until locales.size()) {
            locales[index]?.toLanguageTag()?.takeIf { it.isNotEmpty() && it != "und" }?.let(tags::add)
        }
        return tags
    }
}
