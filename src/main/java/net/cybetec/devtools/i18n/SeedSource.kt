package net.cybetec.devtools.i18n

/**
 * Where the bundled seed lives on this platform.
 */
interface SeedSource {
    /** The seed JSON text, or null when no seed ships. */
    fun readSeed(): String?
}
