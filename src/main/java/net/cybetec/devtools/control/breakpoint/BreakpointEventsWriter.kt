package net.cybetec.devtools.control.breakpoint

/**
 * Records breakpoint lifecycle events: a newly paused flow via [insertPaused] and its resolution
 * via [markResumed]. [NoOp] discards both.
 */
interface BreakpointEventsWriter {
    /** Record a newly-paused flow. */
    fun insertPaused(requestId: String, kind: String, rawHttpInitial: String)

    /** Record the resolution of a paused flow. */
    fun markResumed(requestId: String, resolution: BreakpointResolution)

    companion object {
        // Default writer of BreakpointController, so breakpoints pause and resolve normally while
        // nothing is recorded.
        val NoOp: BreakpointEventsWriter = object : BreakpointEventsWriter {
            override fun insertPaused(requestId: String, kind: String, rawHttpInitial: String) {}
            override fun markResumed(requestId: String, resolution: BreakpointResolution) {}
        }
    }
}
