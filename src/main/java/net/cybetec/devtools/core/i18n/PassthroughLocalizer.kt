package net.cybetec.devtools.core.i18n

/** Returns the key unchanged. */
object PassthroughLocalizer : Localizer {
    /**
     * Arguments are ignored, so the output always equals the key.
     */
    override fun t(key: String, args: Map<String, Any?>): String = key
}
