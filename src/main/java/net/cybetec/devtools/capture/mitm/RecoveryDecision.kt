/*
 * Carries whether to fetch and the reason for that choice.
 */
package net.cybetec.devtools.capture.mitm

data class RecoveryDecision(val shouldFetch: Boolean, val reason: String)
