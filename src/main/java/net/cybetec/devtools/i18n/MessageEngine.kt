package net.cybetec.devtools.i18n

/**
 * A message engine turns a resolved ICU template + locale code + args into a final string.
 */
interface MessageEngine {
    /**
     * args values may be null; keys are placeholder names.
     */
    fun format(pattern: String, locale: String, args: Map<String, Any?>): String
}
