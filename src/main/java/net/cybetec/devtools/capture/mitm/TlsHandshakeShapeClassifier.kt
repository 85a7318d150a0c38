package net.cybetec.devtools.capture.mitm

/**
 * Classifies a failed TLS handshake with the client from its recorded shape:
 * a long handshake with only a partial ClientHello is a stall; a full
 * ClientHello answered by a sent chain and a fast failure is a rejected
 * certificate; anything else is unknown.
 */
object TlsHandshakeShapeClassifier {
    const val FAST_REJECT_SECONDS = 2.0

    const val STALL_SECONDS = 10.0

    const val SERVER_CHAIN_SENT_BYTES = 1500

    const val PARTIAL_CLIENT_HELLO_BYTES = 200

    const val CERT_REJECTED = "cert_rejected"
    const val HANDSHAKE_STALLED = "handshake_stalled"
    const val HANDSHAKE_FAILED_UNKNOWN = "handshake_failed_unknown"

    fun classify(
        clientHelloBytes: Int,
        certChainBytes: Int,
        durationSeconds: Double,
    ): String {
        // The stall check runs first. For example, 12 s with a 150-byte ClientHello is a stall
        // whatever the chain size.
        if (durationSeconds >= STALL_SECONDS &&
            clientHelloBytes < PARTIAL_CLIENT_HELLO_BYTES
        ) {
            return HANDSHAKE_STALLED
        }
        // All bounds are inclusive on bytes and exclusive on time. For example, a 2000-byte chain,
        // a 500-byte hello and 0.8 s give CERT_REJECTED; the same at exactly 2.0 s gives unknown.
        if (certChainBytes >= SERVER_CHAIN_SENT_BYTES &&
            clientHelloBytes >= PARTIAL_CLIENT_HELLO_BYTES &&
            durationSeconds < FAST_REJECT_SECONDS
        ) {
            return CERT_REJECTED
        }
        return HANDSHAKE_FAILED_UNKNOWN
    }
}
