/*
 * Serializable catalog version record; bytes and keys default to zero when omitted.
 */
package net.cybetec.devtools.i18n

import kotlinx.serialization.Serializable

@Serializable
data class I18nCatalogVersion(
    val version: String,
    val bytes: Int = 0,
    val path: String,
    val keys: Int = 0,
)
