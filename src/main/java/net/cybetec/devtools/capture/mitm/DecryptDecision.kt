/*
 * Carries one decrypt verdict: whether to intercept the connection, plus its reason.
 */
package net.cybetec.devtools.capture.mitm

data class DecryptDecision(val mitm: Boolean, val reason: MitmReason)
