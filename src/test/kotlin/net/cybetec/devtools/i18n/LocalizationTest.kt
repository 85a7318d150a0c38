/*
 * Drives the app with the device locale set to German and checks that localized strings are
 * fetched from the backend's i18n storage, cached on disk and served from that cache when a later
 * fetch fails. The first test goes through MainActivity's Compose UI, and the second calls the
 * localizer's store directly to show the order: the bundled seed at boot, German after
 * fetchAndApply, then cached German at the next boot before any fetch.
 */
package net.cybetec.devtools.i18n

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.cybetec.devtools.MainActivity
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class LocalizationTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls the Compose semantics tree for up to 30 seconds, because the German strings arrive
     * only after an asynchronous fetch, not on first composition.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun thePairScreenShowsTheFetchedGermanStringsAndAfterARestartOfflineTheCachedOnes() {
        StandInBackend.ensureStarted()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Dieses Gerät koppeln")
            waitForText("Anmelden und koppeln")
        }
        // A new process whose i18n fetch fails boots from the cached manifest and slices.
        StandInBackend.failNext("/storage/v1/object/public/i18n/", 1, 503)
        ApplicationProvider.getApplicationContext<Application>().onCreate()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Dieses Gerät koppeln")
            waitForText("Anmelden und koppeln")
        }
    }

    @Test
    fun theSeedThenTheEndpointThenTheDiskCache() {
        StandInBackend.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // As AppGraph builds it: the bundled seed, the files cache and the backend's i18n storage.
        val store = AndroidLocalizer.create(app).store
        store.boot()
        // Before any fetch only the bundled seed is loaded, so the key yields the English text
        // even though the qualifier is de.
        assertEquals("Cancel", store.t("ios.common.cancel", emptyMap()))

        assertTrue(store.fetchAndApply())
        // effectiveLocale turns to de only once the fetch has succeeded and been applied.
        assertEquals("de", store.state.value.effectiveLocale)
        assertEquals("Abbrechen", store.t("ios.common.cancel", emptyMap()))

        // A new process boots from the cached manifest and slices before any fetch.
        val cold = AndroidLocalizer.create(app).store
        cold.boot()
        assertEquals("Abbrechen", cold.t("ios.common.cancel", emptyMap()))
    }
}
