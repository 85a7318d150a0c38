package net.cybetec.devtools.control.breakpoint

import net.cybetec.devtools.control.match.URLPatternMatcher

/** Pure breakpoint URL matching. A breakpoint always targets a specific URL, so an empty pattern
 *  list MATCHES NOTHING. */
internal object BreakpointMatcher {

    /** True when at least one side has patterns to match against. */
    fun hasAnyPatterns(requestPatterns: List<String>, responsePatterns: List<String>): Boolean =
        requestPatterns.isNotEmpty() || responsePatterns.isNotEmpty()

    /** First matching pattern for [url], or `null` for no match. */
    fun matchedPattern(url: String, patterns: List<String>): String? =
        if (patterns.isEmpty()) null else URLPatternMatcher.firstMatch(url, patterns)
}
