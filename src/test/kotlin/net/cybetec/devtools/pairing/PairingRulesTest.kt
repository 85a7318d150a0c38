/*
 * Unit tests for the plain decision functions behind session refresh, account switching and
 * sign-in rollback, measured from one fixed instant so the arithmetic is deterministic. No Android
 * classes or backend are used, so no Robolectric runner is needed.
 */
package net.cybetec.devtools.pairing

import java.time.Instant
import net.cybetec.devtools.pairing.refresh.SessionRefreshDecision
import net.cybetec.devtools.pairing.refresh.SessionRefreshDecision.Disposition.KEEP
import net.cybetec.devtools.pairing.refresh.SessionRefreshDecision.Disposition.WIPE
import net.cybetec.devtools.pairing.ring.AccountSwitchFlow
import net.cybetec.devtools.pairing.ring.AccountSwitchFlow.SignOutPlan
import net.cybetec.devtools.pairing.ring.AccountSwitchFlow.SlotDisposition.KEEP_SLOT
import net.cybetec.devtools.pairing.ring.AccountSwitchFlow.SlotDisposition.MARK_NEEDS_REAUTH
import net.cybetec.devtools.pairing.ring.SessionRingSlot
import net.cybetec.devtools.pairing.ring.SignInPairRollback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingRulesTest {
    private val now = Instant.parse("2026-01-01T00:00:00Z")

    @Test
    fun refreshDecision() {
        // The refresh window is inclusive: expiry exactly 300 s away needs a refresh, 301 s away
        // does not.
        assertTrue(SessionRefreshDecision.needsRefresh(now.plusSeconds(300), now))
        assertFalse(SessionRefreshDecision.needsRefresh(now.plusSeconds(301), now))
        // HTTP 400 and 401 wipe the session; a 500 or no status at all (null) keeps it.
        assertEquals(listOf(WIPE, WIPE, KEEP, KEEP), listOf(400, 401, 500, null).map(SessionRefreshDecision::disposition))
        // Already expired waits the 10 s floor; an hour out gives 3600 minus 300 = 3300 s; nine
        // days out is capped at one day, 86400 s.
        assertEquals(10L, SessionRefreshDecision.nextDelaySeconds(now.minusSeconds(60), now))
        assertEquals(3300L, SessionRefreshDecision.nextDelaySeconds(now.plusSeconds(3600), now))
        assertEquals(86400L, SessionRefreshDecision.nextDelaySeconds(now.plusSeconds(9 * 86400), now))
    }

    @Test
    fun accountSwitchFlow() {
        // Same split for ring slots: 400 and 401 flag the slot for reauth, 503 or null keep it.
        assertEquals(listOf(MARK_NEEDS_REAUTH, MARK_NEEDS_REAUTH, KEEP_SLOT, KEEP_SLOT), listOf(400, 401, 503, null).map(AccountSwitchFlow::slotDisposition))
        val t = now
        val slots = listOf(
            SessionRingSlot("a", addedAt = t, refreshToken = "r"),
            SessionRingSlot("b", addedAt = t, refreshToken = "r"),
            SessionRingSlot("c", addedAt = t.plusSeconds(9), refreshToken = null),
            SessionRingSlot("d", addedAt = t.plusSeconds(9), refreshToken = "r", needsReauth = true),
        )
        // Newest usable slot wins, ties go to the later one; token-less and flagged slots are skipped.
        assertEquals(SignOutPlan.SwitchTo("b"), AccountSwitchFlow.planAfterSignOut("x", slots, "x"))
        // Same slots, but with y instead of x as the third argument the plan is FullSignOut.
        assertEquals(SignOutPlan.FullSignOut, AccountSwitchFlow.planAfterSignOut("x", slots, "y"))
        // Dropping a and b leaves only c, which has no refresh token, and d, which is flagged, so
        // nothing is usable.
        assertEquals(SignOutPlan.FullSignOut, AccountSwitchFlow.planAfterSignOut("x", slots.drop(2), "x"))
    }

    @Test
    fun signInPairRollback() {
        // b missing from the prior set means this sign-in added it, so the slot is removed; if
        // already present it is only flagged for reauth.
        assertEquals(SignInPairRollback.Plan.REMOVE_SLOT, SignInPairRollback.plan(setOf("a"), "b"))
        assertEquals(SignInPairRollback.Plan.FLAG_REAUTH, SignInPairRollback.plan(setOf("a", "b"), "b"))
        // In add-account mode no rollback is done.
        assertFalse(SignInPairRollback.shouldRollBack(addAccountMode = true))
    }
}
