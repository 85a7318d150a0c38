/*
 * BuildUpdate.evaluateBody compares the installed build number with components.android.build in a
 * JSON body and returns Outdated, UpToDate or Unknown.
 */
package net.cybetec.devtools.data

import net.cybetec.devtools.data.update.BuildUpdate
import net.cybetec.devtools.data.update.UpdateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BuildUpdateTest {
    @Test fun serverBuildDecidesTheState() {
        val body = """{"components":{"android":{"build":121,"version":"1.4.0"},"web":{"build":9}}}"""
        // 120 < 121 gives Outdated, carrying the installed build, the server build and the server
        // version.
        assertEquals(UpdateState.Outdated(120, 121, "1.4.0"), BuildUpdate.evaluateBody(120, body))
        assertEquals(UpdateState.UpToDate, BuildUpdate.evaluateBody(121, body))
        // An installed build newer than the server's also counts as UpToDate.
        assertEquals(UpdateState.UpToDate, BuildUpdate.evaluateBody(130, body))
    }

    @Test fun missingOrBrokenBodiesAreUnknown() {
        // A missing build, a body that is not JSON, and android given as an array all give
        // Unknown.
        assertTrue(BuildUpdate.evaluateBody(1, """{"components":{"android":{"version":"1"}}}""") is UpdateState.Unknown)
        assertTrue(BuildUpdate.evaluateBody(1, "not json") is UpdateState.Unknown)
        assertTrue(BuildUpdate.evaluateBody(1, """{"components":{"android":[]}}""") is UpdateState.Unknown)
    }
}
