package net.cybetec.devtools.control.breakpoint

/** How a connection held at a breakpoint is resolved. */
data class BreakpointResolution(
    /** The (possibly edited) raw HTTP message, or null when forwarding the original untouched. */
    val rawHttp: String?,
    /** Abort = drop the connection (no bytes forwarded) instead of forwarding anything. */
    val abort: Boolean,
) {
    /** The edited message to forward; null when the original forwards or the connection is dropped. */
    val forwardedRawHttp: String?
        get() = if (abort) null else rawHttp

    /** Outcome label: "dropped", "edited" or "continued". */
    val outcome: String
        get() = if (abort) "dropped" else if (rawHttp != null) "edited" else "continued"

    /**
     * Same as BreakpointResolution(null, false): outcome "continued", nothing edited to forward.
     * When abort is true, rawHttp is ignored and the outcome is "dropped".
     */
    companion object {
        /** Forward the original message unchanged. */
        val forwardOriginal: BreakpointResolution = BreakpointResolution(rawHttp = null, abort = false)
    }
}
