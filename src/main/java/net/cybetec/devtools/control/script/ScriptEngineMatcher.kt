package net.cybetec.devtools.control.script

import net.cybetec.devtools.control.match.URLPatternMatcher

/**
 * Selects the scripts that apply to a call by phase, method and URL. URL-pattern
 * semantics live in [URLPatternMatcher].
 */
object ScriptEngineMatcher {

    /** Which phase the caller is asking about — a script with `runsRequest=false`
     *  must not fire for the request phase, and vice versa. */
    enum class Phase { REQUEST, RESPONSE }

    /**
     * The enabled, phase-relevant subset of [scripts] that match [method] + [url],
     * in input order:
     *
     *  - disabled scripts are excluded.
     *  - the script must match [requirePhase] via its `runsRequest`/`runsResponse` flag.
     *  - a blank or absent script method matches any method; otherwise it is compared
     *    case-insensitively.
     *  - a `*` pattern matches any URL; otherwise [URLPatternMatcher] decides.
     */
    fun matches(
        method: String,
        url: String,
        scripts: Iterable<ScriptSpec>,
        requirePhase: Phase,
    ): List<ScriptSpec> {
        // Both sides are uppercased, so a script method "get" matches a call method "Get".
        val m = method.uppercase()
        // filter keeps input order, so the selected scripts run in table order.
        return scripts.filter { s ->
            if (!s.enabled) return@filter false
            val phaseOk = when (requirePhase) {
                Phase.REQUEST -> s.runsRequest
                Phase.RESPONSE -> s.runsResponse
            }
            if (!phaseOk) return@filter false
            // A whitespace-only method trims to empty and, like null, matches any method.
            val sm = s.method?.trim()
            if (!sm.isNullOrEmpty() && sm.uppercase() != m) return@filter false
            val pat = s.patternOrStar
            // "*" matches without calling URLPatternMatcher. Any other pattern is checked on its
            // own as a one-element list.
            if (pat != "*" && !URLPatternMatcher.matches(url, listOf(pat))) return@filter false
            true
        }
    }
}
