package net.cybetec.devtools.capture.mitm

/**
 * Pure predicates deciding whether a connection is decrypted.
 */
object DecryptEligibility {
    /** Decrypt is enabled, the host is in scope and known, and an engine is installed. */
    fun eligible(decryptEnabled: Boolean, inScope: Boolean, hasHost: Boolean, hasEngine: Boolean): Boolean =
        decryptEnabled && inScope && hasHost && hasEngine

    /** Eligible, and the negotiated ALPN permits http/1.1. */
    fun shouldPump(
        decryptEnabled: Boolean,
        inScope: Boolean,
        hasHost: Boolean,
        hasEngine: Boolean,
        alpnPermitsHttp11: Boolean,
    ): Boolean = eligible(decryptEnabled, inScope, hasHost, hasEngine) && alpnPermitsHttp11
}
