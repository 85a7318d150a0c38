package net.cybetec.devtools.control.paused

import net.cybetec.devtools.control.breakpoint.BreakpointMatcher
import net.cybetec.devtools.core.settings.AppSettings

/**
 * The URL patterns that should be paused: the union of the request and
 * response breakpoint patterns. A matching request suspends before it is
 * sent and a matching response suspends before it is delivered.
 */
object PausedDomains {
    /** All request and response patterns, deduped. */
    fun patterns(settings: AppSettings): List<String> =
        (settings.breakpointRequestPatterns + settings.breakpointResponsePatterns).distinct()

    /**
     * True when either request or response patterns exist; pausedDomains is not consulted here.
     */
    fun hasAny(settings: AppSettings): Boolean =
        BreakpointMatcher.hasAnyPatterns(settings.breakpointRequestPatterns, settings.breakpointResponsePatterns)

    /** True when a REQUEST to [url] should pause before it is sent. */
    fun isRequestPaused(url: String, settings: AppSettings): Boolean =
        BreakpointMatcher.matchedPattern(url, settings.breakpointRequestPatterns) != null

    /** True when a RESPONSE for [url] should pause before it is delivered. */
    fun isResponsePaused(url: String, settings: AppSettings): Boolean =
        BreakpointMatcher.matchedPattern(url, settings.breakpointResponsePatterns) != null

    /** True when [url] matches one of the configured paused domains. */
    fun isDomainPaused(url: String, settings: AppSettings): Boolean {
        val pausedDomains = settings.pausedDomains
        // An empty domain list returns false without calling the matcher.
        return pausedDomains.isNotEmpty() && BreakpointMatcher.matchedPattern(url, pausedDomains) != null
    }
}
