package net.cybetec.devtools.i18n

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class LocalizationTest {
    @Test
    fun theSeedThenTheEndpointThenTheDiskCache() {
        StandInBackend.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // As AppGraph builds it: the bundled seed, the files cache and the backend's i18n storage.
        val store = AndroidLocalizer.create(app).store
        store.boot()
        assertEquals("Cancel", store.t("ios.common.cancel", emptyMap()))

        assertTrue(store.fetchAndApply())
        assertEquals("de", store.state.value.effectiveLocale)
        assertEquals("Abbrechen", store.t("ios.common.cancel", emptyMap()))

        // A new process boots from the cached manifest and slices before any fetch.
        val cold = AndroidLocalizer.create(app).store
        cold.boot()
        assertEquals("Abbrechen", cold.t("ios.common.cancel", emptyMap()))
    }
}
