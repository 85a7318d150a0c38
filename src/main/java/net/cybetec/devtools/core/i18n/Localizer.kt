package net.cybetec.devtools.core.i18n

/** Translates a key, optionally with named arguments. */
interface Localizer {
    /**
     * Implementers only override the two-argument form; this one passes an empty map.
     */
    fun t(key: String): String = t(key, emptyMap())

    fun t(key: String, args: Map<String, Any?>): String
}
