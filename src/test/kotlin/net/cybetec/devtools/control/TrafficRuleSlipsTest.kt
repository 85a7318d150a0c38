/*
 * Checks the bytes SyntheticResponseFraming produces for bodiless and bodied statuses, and checks
 * that EffectiveSettingsMerge carries the pause fields.
 */
package net.cybetec.devtools.control

import net.cybetec.devtools.control.block.SyntheticResponseFraming
import net.cybetec.devtools.control.settings.EffectiveSettingsMerge
import net.cybetec.devtools.core.settings.RemoteSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class TrafficRuleSlipsTest {
    @Test
    fun bodilessStatusesGetNoBodyAndNoLength() {
        // For 304 the given body "stale" is dropped along with Content-Length.
        assertEquals(
            "HTTP/1.1 304 Not Modified\r\nContent-Type: text/plain\r\nConnection: keep-alive\r\n\r\n",
            String(SyntheticResponseFraming.synthesizeResponse(304, "text/plain", "stale")),
        )
        // Content-Length counts encoded bytes: "é" is one character but 2 bytes.
        assertEquals(
            "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\nConnection: keep-alive\r\n\r\né",
            String(SyntheticResponseFraming.synthesizeResponse(200, "text/plain", "é")),
        )
    }

    @Test
    fun theMergeKeepsPauseSettings() {
        // pausedDomains comes from the device. paused comes from global because the device leaves
        // it null.
        val m = EffectiveSettingsMerge.merge(RemoteSettings(paused = true, pausedDomains = listOf("g.test")), RemoteSettings(pausedDomains = listOf("d.test")))
        assertEquals(true, m.paused)
        assertEquals(listOf("d.test"), m.pausedDomains)
    }
}
