package net.cybetec.devtools.i18n

import net.cybetec.devtools.core.i18n.Localizer

/**
 * The immutable, RESOLVED snapshot. Every `t()` call resolves against a state passed
 * explicitly—nothing reads mutable global state here: same (catalog, state, args) in → same
 * string out.
 */
class LocalizationState(
    private val catalog: LocalizationCatalog,
    val effectiveLocale: String,
    val isRtl: Boolean,
    private val fallbacks: Map<String, String>,
    private val defaultLocale: String,
    /** Incremented on every publish. */
    val revision: Int,
    private val formatter: IcuFormatter = IcuFormatter(),
) : Localizer {

    override fun t(key: String, args: Map<String, Any?>): String {
        // Resolution walks the effective locale, then the fallbacks, then the default locale, so
        // the match may come from a different locale.
        val resolved = catalog.resolve(key, effectiveLocale, fallbacks, defaultLocale)
        return when {
            // The template is formatted in the locale it came from, so plural and number rules
            // match the language of the text.
            resolved != null -> formatter.format(resolved.value, resolved.locale, args)  // real translation
            else -> key                                                                  // missing: show the key
        }
    }

    /**
     * Localize with an explicit fallback for MISSING keys (unseeded / offline). Does NOT show the
     * key — the given default is formatted in the effective locale instead.
     */
    fun t(key: String, args: Map<String, Any?> = emptyMap(), default: String): String {
        val resolved = catalog.resolve(key, effectiveLocale, fallbacks, defaultLocale)
        return when {
            // When a key is missing, the caller's default is formatted in the effective locale,
            // because it has no locale of its own.
            resolved != null -> formatter.format(resolved.value, resolved.locale, args)
            else -> formatter.format(default, effectiveLocale, args)
        }
    }

    /**
     * Uses the same resolution as t(), so true means t() returns a translation rather than the key
     * or the default.
     */
    fun has(key: String): Boolean = catalog.resolve(key, effectiveLocale, fallbacks, defaultLocale) != null

    /**
     * Revision 0 is kept for this pre-load state; publish() pre-increments, so the first real
     * snapshot is revision 1.
     */
    companion object {
        /** Pre-load state: empty catalog, so every lookup renders its key. */
        val EMPTY = LocalizationState(
            catalog = LocalizationCatalog(),
            effectiveLocale = "en",
            isRtl = false,
            fallbacks = emptyMap(),
            defaultLocale = "en",
            revision = 0,
            formatter = IcuFormatter(IdentityMessageEngine),
        )
    }
}
