package net.cybetec.devtools.data

/**
 * What to do with a batch that was not delivered successfully.
 */
sealed interface Fate {
    /** Re-queue the batch and retry after [delayMs]. [attempt] is the retry attempt. */
    data class Retry(val delayMs: Long, val attempt: Int) : Fate

    /** Move the batch to the dead-letter table with [reason]. */
    data class DeadLetter(val reason: String) : Fate

    /**
     * Drop the batch WITHOUT dead-lettering it because it is a duplicate — not an error.
     */
    data object DropDuplicate : Fate
}
