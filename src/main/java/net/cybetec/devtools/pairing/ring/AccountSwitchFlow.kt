package net.cybetec.devtools.pairing.ring

/**
 * Pure helpers for account switching: [parkedRemovalSteps], [slotDisposition], [planAfterSignOut].
 */
object AccountSwitchFlow {

    /** The ordered steps a parked-account sign-out runs. */
    val parkedRemovalSteps: List<String> = listOf(
        "exchangeParkedRefresh",
        "revokeFirstPartyTokens",
        "gotrueLogoutScopeLocal",
        "deleteSlot",
    )

    /** What to do with an inactive parked slot after an exchange outcome. */
    enum class SlotDisposition { MARK_NEEDS_REAUTH, KEEP_SLOT }

    /**
     * Only statuses 400/401 flag the parked slot as needing reauth; any other outcome
     * (including null) keeps the slot.
     */
    fun slotDisposition(exchangeStatus: Int?): SlotDisposition =
        if (exchangeStatus == 400 || exchangeStatus == 401) SlotDisposition.MARK_NEEDS_REAUTH
        else SlotDisposition.KEEP_SLOT

    /** What the app should do after a sign-out, given the ring's remaining members. */
    sealed interface SignOutPlan {
        data object FullSignOut : SignOutPlan
        data class SwitchTo(val nextUserId: String) : SignOutPlan
    }

    /**
     * Decides the plan after [userId] signed out. If another account is active, the result is a
     * full sign-out. Otherwise switches to the most recently added remaining slot that has a
     * refresh token and is not flagged needsReauth (ties go to the later slot), or signs out
     * fully when none is left.
     */
    fun planAfterSignOut(
        userId: String,
        remaining: List<SessionRingSlot>,
        activeUserId: String?,
    ): SignOutPlan {
        if (userId != activeUserId && activeUserId != null) return SignOutPlan.FullSignOut
        val best = remaining
            .filter { it.userId != userId && it.refreshToken != null && !it.needsReauth }
            .withIndex()
            .maxWithOrNull(compareBy({ it.value.addedAt }, { it.index }))
            ?.value
        return if (best != null) SignOutPlan.SwitchTo(best.userId) else SignOutPlan.FullSignOut
    }

    /** Audit actions and their wire names. */
    enum class AuditAction(val wire: String) {
        SWITCH_ACCOUNT("account.switch"),
        ADD_ACCOUNT("account.add"),
        SIGN_OUT_ACCOUNT("account.signout"),
    }
}
