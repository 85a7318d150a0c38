package net.cybetec.devtools.i18n

/**
 * Seed decoding/merging. The seed is a pre-bundled JSON snapshot merged into the working
 * catalog during boot.
 */
object SeedCatalog {

    /** Decode the bundled seed; null when the text is missing, blank or corrupt. */
    fun parse(raw: String?): I18nSeed? {
        // A blank seed counts as no seed.
        if (raw.isNullOrBlank()) return null
        // A decode failure yields null instead of throwing, so boot continues without the seed.
        return runCatching { i18nJson.decodeFromString(I18nSeed.serializer(), raw) }.getOrNull()
    }

    fun mergeInto(target: LocalizationCatalog, seed: I18nSeed) {
        // Merges every locale in the seed, not only enabled ones.
        for ((locale, namespaces) in seed.catalog) {
            for ((ns, entries) in namespaces) target.merge(locale, ns, entries)
        }
    }
}
