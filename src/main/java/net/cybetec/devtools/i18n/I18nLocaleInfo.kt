/*
 * Serializable locale record whose serialized keys default and native_name map to isDefault and
 * nativeName.
 */
package net.cybetec.devtools.i18n

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only code is required when decoding; the other fields take their defaults.
 */
@Serializable
data class I18nLocaleInfo(
    val code: String,
    val rtl: Boolean = false,
    val fallback: String? = null,
    @SerialName("default") val isDefault: Boolean = false,
    @SerialName("native_name") val nativeName: String = "",
)
