package net.cybetec.devtools.i18n

import kotlinx.serialization.Serializable

/**
 * Seed com manifesto e catálogo no layout:
 *   namespace → locale → key → string.
 */
@Serializable
data class I18nSeed(
    val manifest: I18nManifest = I18nManifest.EMPTY,
    val catalog: Map<String, Map<String, Map<String, String>>> = emptyMap(),
)
