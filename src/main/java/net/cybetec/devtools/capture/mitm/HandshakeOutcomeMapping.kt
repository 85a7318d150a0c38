package net.cybetec.devtools.capture.mitm

/**
 * Maps a TLS handshake failure outcome to a [MitmOutcome].
 */
object HandshakeOutcomeMapping {
    // Null (no failure) ⇒ decrypted. A pinning rejection ⇒ ca_untrusted. Every other
    // failure, including an unknown pinning flag ⇒ upstream_failed.
    fun forHandshake(outcome: TlsHandshakeFailureClassifier.Outcome?): MitmOutcome = when {
        outcome == null -> MitmOutcome.DECRYPTED
        // Compared to true, so a null (unknown) pinning flag falls through to UPSTREAM_FAILED.
        outcome.pinning == true -> MitmOutcome.CA_UNTRUSTED
        else -> MitmOutcome.UPSTREAM_FAILED
    }
}
