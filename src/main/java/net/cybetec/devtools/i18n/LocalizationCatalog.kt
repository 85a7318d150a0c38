package net.cybetec.devtools.i18n

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory localization catalog: locale → namespace → key → string.
 */
public class LocalizationCatalog {
    /**
     * Each namespace entry is a whole slice; merge swaps it out instead of combining keys.
     */
    private val byLocale = ConcurrentHashMap<String, MutableMap<String, Map<String, String>>>()
    private val namespaceSet: MutableSet<String> = ConcurrentHashMap.newKeySet()

    public val loadedLocales: Set<String> get() = byLocale.keys.toSet()
    public val namespaces: Set<String> get() = namespaceSet.toSet()

    /** Merge a slice into the catalog (replaces any previous slice for the locale+namespace). */
    public fun merge(locale: String, namespace: String, entries: Map<String, String>) {
        // Namespaces are shared across locales and never removed, so a key splits against any
        // namespace loaded for any locale.
        namespaceSet.add(namespace)
        byLocale.getOrPut(locale) { ConcurrentHashMap() }[namespace] = entries
    }

    /**
     * Resolve a key ("namespace.subkey") against the fallback chain for [effectiveLocale].
     * Returns null when the key can't be found in any locale of the chain.
     */
    public fun resolve(
        fullKey: String,
        effectiveLocale: String,
        fallbacks: Map<String, String>,
        defaultLocale: String,
    ): Resolved? {
        val split = split(fullKey) ?: return null
        for (loc in LocaleResolution.chain(effectiveLocale, fallbacks, defaultLocale)) {
            // The first locale in the chain that has the key wins, and Resolved records which
            // locale supplied it.
            val value = byLocale[loc]?.get(split.namespace)?.get(split.subkey)
            if (value != null) return Resolved(value, loc)
        }
        return null
    }

    /** Split "namespace.subkey" using the longest matching loaded namespace. */
    public fun split(fullKey: String): KeySplit? {
        var best: String? = null
        for (ns in namespaceSet) {
            // Needs a dot boundary, so "ios.set" never matches "ios.setup.title". With "ios" and
            // "ios.setup" both loaded, the longer wins: ("ios.setup", "title").
            if (fullKey == ns || fullKey.startsWith("$ns.")) {
                if (best == null || ns.length > best.length) best = ns
            }
        }
        val ns = best ?: return null
        // A key equal to a namespace gives an empty subkey.
        if (fullKey == ns) return KeySplit(ns, "")
        return KeySplit(ns, fullKey.substring(ns.length + 1))
    }

    public data class Resolved(val value: String, val locale: String)
    public data class KeySplit(val namespace: String, val subkey: String)
}
