package net.cybetec.devtools.data

/**
 * The admission decision returned for one incoming entry:
 *
 *  - [Admitted]: accepted with no eviction needed.
 *  - [AdmittedAfterEvicting]: accepted after first evicting [count] older entries to make room.
 *  - [RejectedOversized]: a single entry too large to be held at all; dropped outright.
 */
sealed interface Admission {
    data object Admitted : Admission

    /**
     * Carries the number of older entries evicted before this entry was accepted.
     */
    data class AdmittedAfterEvicting(
        val count: Int,
    ) : Admission

    data object RejectedOversized : Admission
}
