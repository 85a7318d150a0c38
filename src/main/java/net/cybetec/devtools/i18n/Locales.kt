package net.cybetec.devtools.i18n

/**
 * Locale configuration: the supported set, default fallback, and right-to-left locales.
 */
public object Locales {
    public const val DEFAULT: String = "en"

    public val TIER1: List<String> = listOf(
        "en", "es", "pt-BR", "fr", "de", "it", "ru", "ro", "tr",
        "ar", "zh-Hans", "hi", "ja", "ko",
    )

    public val RTL: Set<String> = setOf("ar")

    public val NAMESPACES: List<String> = listOf(
        "ios.common", "ios.setup", "ios.settings",
        "ios.network", "ios.account", "ios.busybro", "auth.switcher",
        // The Android screens' keys ("android.pair.title", …).
        "android",
    )

    /**
     * Exact, case-sensitive test, so "AR" or "ar-EG" return false.
     */
    public fun isRtl(locale: String): Boolean = locale in RTL
}
