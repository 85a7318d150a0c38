/*
 * Checks EffectiveSettingsMerge.merge(global, device): a field the device sets wins, a field it
 * leaves null falls back to global, and block rules are united by id.
 */
package net.cybetec.devtools.control

import net.cybetec.devtools.control.settings.EffectiveSettingsMerge
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.BlockRuleAction
import net.cybetec.devtools.core.settings.RemoteSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsMergeTest {
    private fun r(id: String, pattern: String) = BlockRule(id = id, pattern = pattern, action = BlockRuleAction("block"))

    @Test
    fun deviceWinsAndRulesUnionByIdInGlobalOrder() {
        val global = RemoteSettings(mitmAllHosts = true, ignoreHosts = listOf("g"), blockRules = listOf(r("a", "a.test"), r("b", "b.test")))
        // An empty ignoreHosts list still counts as set, so it overrides global's ["g"].
        val device = RemoteSettings(ignoreHosts = emptyList(), blockRules = listOf(r("b", "b2.test"), r("c", "c.test")))
        val m = EffectiveSettingsMerge.merge(global, device)
        assertEquals(true, m.mitmAllHosts)
        assertEquals(emptyList<String>(), m.ignoreHosts)
        // Trace: global has a then b, and the device has b then c. Device b (b2.test) takes global
        // b's place, and c is appended, giving a, b2, c.
        assertEquals(listOf("a.test", "b2.test", "c.test"), m.blockRules!!.map { it.pattern })
        // With no global and no device rules, the result is null, not an empty list.
        assertNull(EffectiveSettingsMerge.merge(null, device.copy(blockRules = null)).blockRules)
    }
}
