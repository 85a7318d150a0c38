package net.cybetec.devtools.pairing.ring

/**
 * Decides WHETHER a roll-back of a cancelled SignIn Pair is correct + which kind.
 */
object SignInPairRollback {

    /** Kinds of roll-back. */
    enum class Plan { REMOVE_SLOT, FLAG_REAUTH }

    /** True when [newUserId] was not in the ring before this Pair installed it. */
    fun slotWasAdded(priorRingUserIds: Set<String>, newUserId: String): Boolean =
        !priorRingUserIds.contains(newUserId)

    /** A roll-back only applies outside add-account mode. */
    fun shouldRollBack(addAccountMode: Boolean): Boolean = !addAccountMode

    /**
     * Which roll-back to apply.
     *
     * • The account was ALREADY in the ring before this Pair installed → [Plan.FLAG_REAUTH];
     *   the slot SURVIVES.
     * • The slot was added by this Pair → [Plan.REMOVE_SLOT], undoing what install added.
     */
    fun plan(priorRingUserIds: Set<String>, newUserId: String): Plan = when {
        // An account already in the ring keeps its slot and is only flagged; a slot this Pair
        // added is removed, restoring the ring's prior membership.
        slotWasAdded(priorRingUserIds, newUserId) -> Plan.REMOVE_SLOT
        else -> Plan.FLAG_REAUTH
    }
}
