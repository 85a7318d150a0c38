package net.cybetec.devtools.i18n

import kotlinx.serialization.Serializable

/**
 * Manifesto de i18n.
 * Lista quais locales existem, seus fallbacks, RTL, e quais namespaces têm conteúdo.
 */
@Serializable
data class I18nManifest(
    val locales: List<I18nLocaleInfo> = emptyList(),
    /** namespace → locale → version info. */
    val namespaces: Map<String, Map<String, I18nCatalogVersion>> = emptyMap(),
) {
    /** Mapeia código de locale pro seu código de fallback; fallbacks nulos ou vazios ficam de fora. */
    val fallbacks: Map<String, String> get() = buildMap {
        // A later entry with the same locale code replaces the earlier one's fallback, so the last
        // listed entry wins.
        for (info in locales) {
            // Copied to a local so the null check smart-casts it to String for put.
            val fallback = info.fallback
            if (!fallback.isNullOrEmpty()) put(info.code, fallback)
        }
    }

    /** Locale padrão a partir do manifesto, ou "en" se ninguém estiver marcado como padrão. */
    val defaultLocale: String get() = locales.firstOrNull { it.isDefault }?.code ?: "en"

    /** Todos os códigos de locale habilitados. Usa Tier 1 quando o manifesto está vazio. */
    val enabledCodes: List<String> get() =
        if (locales.isEmpty()) Locales.TIER1 else locales.map { it.code }

    /** True quando [locale] é RTL. Confia em [I18nLocaleInfo.rtl] quando o locale está no manifesto. */
    fun isRtl(locale: String): Boolean =
        locales.find { it.code == locale }?.rtl ?: Locales.isRtl(locale)

    companion object {
        /** Manifesto vazio — padrão de [I18nSeed.manifest]. */
        val EMPTY = I18nManifest()
    }
}
