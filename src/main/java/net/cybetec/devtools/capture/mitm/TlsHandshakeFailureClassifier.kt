package net.cybetec.devtools.capture.mitm

/**
 * Classifies a handshake completion failure: if client data was already sent,
 * a handshake the client never accepted is reported as rejected (pinning or
 * untrusted CA), otherwise as incomplete. Without sent client data the
 * failure is reported as a setup failure. Pure, no I/O.
 */
object TlsHandshakeFailureClassifier {
    data class Outcome(
        val statusCode: Int,
        val body: String,
        /** null when acceptance alone decides the classification. */
        val pinning: Boolean?,
    )

    const val HANDSHAKE_INCOMPLETE_BODY =
        "MITM TLS handshake didn't complete — check that the Cybetec CA certificate " +
            "is trusted on the device, then retry."

    const val LEAF_REJECTED_BODY: String =
        "TLS handshake rejected after the proxy's leaf certificate was sent. " +
            "This host may enforce certificate pinning, or the Cybetec CA certificate isn't " +
            "trusted on this device — try reinstalling it from Settings, then retry. " +
            "This host can't be decrypted until then."

    fun setupFailedBody(host: String): String =
        "MITM setup failed for $host"

    fun classify(
        acceptedReady: Boolean,
        serverReady: Boolean,
        hasSentClientData: Boolean,
        host: String,
    ): Outcome? {
        // Both sides ready means the handshake did not fail, so there is no outcome.
        if (acceptedReady && serverReady) return null
        // Every outcome shown uses status 502. Only LEAF_REJECTED_BODY sets pinning, and only when
        // client data was sent but the accepted side never became ready.
        if (hasSentClientData) {
            return if (!acceptedReady) {
                Outcome(502, LEAF_REJECTED_BODY, pinning = true)
            } else {
                Outcome(502, HANDSHAKE_INCOMPLETE_BODY, null)
            }
        }
        return Outcome(502, setupFailedBody(host), null)
    }
}
