package net.cybetec.devtools.data

/**
 * MITM outcome vocabulary: the outcome value records what happened to one
 * intercepted connection.
 *
 * `ALL` is the canonical list of every outcome.
 */
object MitmOutcomes {
    /** Handshake complete; plaintext readable. */
    const val DECRYPTED: String = "decrypted"

    /** No MITM engine was available. */
    const val NO_ENGINE: String = "no_engine"

    /** Client sent no TLS SNI extension. */
    const val NO_SNI: String = "no_sni"

    /** Host not in scope for interception. */
    const val OUT_OF_SCOPE: String = "out_of_scope"

    /** Couldn't mint a leaf certificate for the host. */
    const val LEAF_MINT_FAILED: String = "leaf_mint_failed"

    /** Client rejected the issued leaf (CA not trusted). */
    const val CA_UNTRUSTED: String = "ca_untrusted"

    /** Client rejected the leaf (cert-pinned app). */
    const val PINNED: String = "pinned"

    /** The connection to upstream couldn't be opened. */
    const val UPSTREAM_FAILED: String = "upstream_failed"

    /** The connection carried no TLS; no MITM is meaningful. */
    const val NON_TLS: String = "non_tls"

    /** Canonical list for UI/filter consumers. */
    val ALL: List<String> = listOf(
        DECRYPTED,
        NO_ENGINE,
        NO_SNI,
        OUT_OF_SCOPE,
        LEAF_MINT_FAILED,
        CA_UNTRUSTED,
        PINNED,
        UPSTREAM_FAILED,
        NON_TLS,
    )
}
