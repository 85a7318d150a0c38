/*
 * Checks, under Robolectric, that IcuFormatter fills plural and named placeholders in ICU message
 * patterns and returns malformed or placeholder-free text unchanged, and that LocaleResolution
 * builds fallback chains and picks an enabled locale from the requested list, an override and a
 * default.
 */
package net.cybetec.devtools.i18n

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IcuAndLocaleTest {
    private val icu = IcuFormatter()

    @Test fun icuPluralsAndSelectFormatOnTheAndroidHost() {
        val p = "{count, plural, one {# request} other {# requests}}"
        assertEquals("1 request", icu.format(p, "en", mapOf("count" to 1)))
        assertEquals("5 requests", icu.format(p, "en", mapOf("count" to 5)))
        assertEquals("Olá Ana", icu.format("Olá {name}", "pt-BR", mapOf("name" to "Ana")))
    }

    @Test fun brokenPatternsAndPlainTextComeBackRaw() {
        // The unclosed plural brace leaves the pattern unparseable, so the expected result is the
        // input string exactly, not an exception.
        assertEquals("{count, plural, one", icu.format("{count, plural, one", "en", mapOf("count" to 1)))
        assertEquals("no placeholders", icu.format("no placeholders", "en"))
    }

    @Test fun fallbackChainAndResolution() {
        assertEquals(listOf("pt-BR", "pt", "en"), LocaleResolution.chain("pt-BR", defaultLocale = "en"))
        // An explicit parent mapping, here es-MX to es-419, is inserted between the full tag and
        // its language-only step, ahead of the default.
        assertEquals(listOf("es-MX", "es-419", "es", "en"),
            LocaleResolution.chain("es-MX", mapOf("es-MX" to "es-419"), "en"))
        val enabled = listOf("en", "pt", "de")
        // PT-br matches the enabled pt by language regardless of case, and the first preference
        // wins over de.
        assertEquals("pt", LocaleResolution.resolve(listOf("PT-br", "de"), enabled))
        assertEquals("de", LocaleResolution.resolve(listOf("pt"), enabled, override = "DE"))
        // The override fr is not enabled and ja is not either, so neither applies and the default
        // en is returned.
        assertEquals("en", LocaleResolution.resolve(listOf("ja"), enabled, override = "fr", defaultLocale = "en"))
    }
}
