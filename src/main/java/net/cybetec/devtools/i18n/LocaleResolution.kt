package net.cybetec.devtools.i18n

/**
 * Locale resolution & fallback.
 */
public object LocaleResolution {

    /** "pt-BR" → "pt"; "en-US" → "en"; "en" → null. */
    public fun stripRegion(locale: String): String? {
        val i = locale.indexOf('-')
        // Index -1 (no hyphen) and 0 (leading hyphen) both give null, so the base is never an
        // empty string.
        return if (i <= 0) null else locale.substring(0, i)
    }

    /**
     * Ordered fallback chain for a locale: locale → explicit fallback →
     * region-stripped base → default. Deduplicated, preserving order.
     */
    public fun chain(
        locale: String,
        fallbacks: Map<String, String> = emptyMap(),
        defaultLocale: String = Locales.DEFAULT,
    ): List<String> {
        val list = ArrayList<String>(4)
        fun push(l: String?) {
            // Nulls, empty strings and repeats are dropped in place. Example: "pt-BR" with no
            // fallbacks gives ["pt-BR", "pt", "en"], and "en" gives just ["en"].
            if (l != null && l.isNotEmpty() && l !in list) list.add(l)
        }
        push(locale)
        push(fallbacks[locale])
        push(stripRegion(locale))
        push(defaultLocale)
        return list
    }

    /**
     * Given a case-insensitive enabled set and an ordered preference list (device order)
     * plus an optional explicit override, return the locale to render: override if enabled,
     * else the first preference that matches exactly or by its region-stripped base, else
     * the default, else the default locale tag itself.
     */
    public fun resolve(
        preferred: List<String>,
        enabled: List<String>,
        override: String? = null,
        defaultLocale: String = Locales.DEFAULT,
    ): String {
        // Lookup is case-insensitive, but the value keeps the enabled list's own spelling. If two
        // tags differ only by case, the later one wins.
        val enabledSet = enabled.associateBy { it.lowercase() }

        fun match(tag: String): String? {
            val t = tag.lowercase()
            enabledSet[t]?.let { return it }
            // The base comes from the lowercased tag, so "PT-br" matches an enabled "pt".
            stripRegion(t)?.let { b -> enabledSet[b]?.let { return it } }
            return null
        }

        if (!override.isNullOrEmpty()) match(override)?.let { return it }
        for (tag in preferred) match(tag)?.let { return it }
        match(defaultLocale)?.let { return it }
        // Returned even when it is not in the enabled list.
        return defaultLocale
    }
}
