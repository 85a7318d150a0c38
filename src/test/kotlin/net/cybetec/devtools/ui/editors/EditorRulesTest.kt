/*
 * Checks two pure helpers the editors use: HostScope, which cleans, validates, adds and
 * wildcard-matches host entries, and DeviceListPresentation.arrange, which orders devices for
 * display and flags the current one.
 */
package net.cybetec.devtools.ui.editors

import net.cybetec.devtools.ui.editors.model.DeviceListPresentation
import net.cybetec.devtools.ui.editors.model.EditorDevice
import net.cybetec.devtools.ui.editors.model.HostScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The host-list and device-order rules the editors rest on. */
class EditorRulesTest {
    /**
     * normalize trims, lower-cases and drops scheme and path. add compares normalized forms, so a
     * duplicate leaves the list unchanged with its first spelling, while a wildcard entry is
     * appended as written. The *.b.test pattern matches c.b.test but not xb.test, which lacks the
     * dot before b.test.
     */
    @Test fun hostScopeNormalizesDeduplicatesAndMatchesWildcards() {
        assertEquals("app.x.com", HostScope.normalize("  HTTPS://App.X.com/a/b "))
        assertFalse(HostScope.isValid("a b.com"))
        assertEquals(listOf("Api.test"), HostScope.add(listOf("Api.test"), "http://api.TEST/x"))
        assertEquals(listOf("a.test", "*.b.test"), HostScope.add(listOf("a.test"), "*.b.test"))
        assertTrue(HostScope.matches("c.b.test", listOf("*.b.test")))
        assertFalse(HostScope.matches("xb.test", listOf("*.b.test")))
    }

    /**
     * Without a current device, the latest lastSeen comes first, ties are ordered by name ignoring
     * case (Alpha before beta), and never-seen devices come last. Passing u3 moves that device to
     * the front and marks only it current.
     */
    @Test fun devicesArrangeCurrentFirstThenRecentThenName() {
        val devices = listOf(
            EditorDevice("u1", "beta", lastSeenAtIso = "2026-01-01T00:00:00Z"),
            EditorDevice("u2", "Alpha", lastSeenAtIso = "2026-01-01T00:00:00Z"),
            EditorDevice("u3", "gamma"),
            EditorDevice("U4", "delta", lastSeenAtIso = "2026-01-02T00:00:00Z"),
        )
        assertEquals(listOf("delta", "Alpha", "beta", "gamma"), DeviceListPresentation.arrange(devices, null).map { it.name })
        val mine = DeviceListPresentation.arrange(devices, "u3")
        assertEquals(listOf("gamma", "delta", "Alpha", "beta"), mine.map { it.name })
        assertEquals(listOf(true, false, false, false), mine.map { it.isCurrent })
    }
}
