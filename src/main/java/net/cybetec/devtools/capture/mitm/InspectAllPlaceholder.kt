package net.cybetec.devtools.capture.mitm

/**
 * Placeholder body texts shown for requests whose contents were not decrypted.
 */
object InspectAllPlaceholder {

    /**
     * Also the fallback body in bodyFor for null and for every outcome it does not list.
     */
    fun outOfScopeBody(host: String): String =
        "Add $host to the SSL Proxying list in Settings, then restart capture to inspect " +
            "this request's contents."

    /** The host negotiated HTTP/2 only, so it was passed through undecrypted. */
    fun h2OnlyBody(host: String): String =
        "$host negotiated HTTP/2 only and was passed through undecrypted \u2014 this proxy decrypts " +
            "http/1.1 (HTTP/2 down-negotiates automatically when the client also offers it; " +
            "HTTP/3 rides QUIC/UDP and can't be intercepted on this path)."

    /**
     * bodyFor uses this for NO_ENGINE, CA_UNTRUSTED and LEAF_MINT_FAILED.
     */
    fun trustNotGrantedBody(host: String): String =
        "$host can't be decrypted: this app doesn't trust the Tanvale CA. Only your own " +
            "debuggable apps, apps that opt into user certificates, or a rooted device " +
            "(system-store CA) can be inspected."

    /** Trust-related outcomes get the trust body; everything else the out-of-scope body. */
    fun bodyFor(host: String, outcome: MitmOutcome?): String = when (outcome) {
        // Listed explicitly even though else gives the same body.
        MitmOutcome.OUT_OF_SCOPE -> outOfScopeBody(host)
        MitmOutcome.NO_ENGINE, MitmOutcome.CA_UNTRUSTED, MitmOutcome.LEAF_MINT_FAILED ->
            trustNotGrantedBody(host)
        else -> outOfScopeBody(host)
    }
}
