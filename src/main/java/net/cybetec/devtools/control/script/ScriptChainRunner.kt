package net.cybetec.devtools.control.script

/**
 * Runs a chain of scripts through a [ScriptEngine].
 *
 * - Request chain: runs in the GIVEN (declaration) order, applying each
 *   script's `onRequest` to the same input.
 * - Response chain: runs in the REVERSE of the given order, applying each
 *   script's `onResponse` to the same input.
 *
 * Short-circuit + aggregate:
 * - The first TERMINAL verdict (see [ScriptPhaseOutcome.isTerminal]) stops the
 *   whole chain; subsequent scripts do not run.
 * - The first error reported by a ran script is kept in the outcome.
 * - Results with `ran == false` are skipped; their log/error/verdict are ignored.
 */
object ScriptChainRunner {

    /**
     * Run the request-phase chain in declaration order. [engine] runs each
     * script's `onRequest`. The returned [ScriptPhaseOutcome] aggregates the
     * ran scripts' verdicts/errors/logs (capped by the aggregate guards).
     */
    fun runRequestChain(
        scripts: List<ScriptSpec>,
        input: ScriptRequestInput,
        engine: ScriptEngine,
    ): ScriptPhaseOutcome = aggregate(scripts) { spec -> engine.runRequest(spec, input) }

    /**
     * Run the response-phase chain in REVERSE of the given order.
     */
    fun runResponseChain(
        scripts: List<ScriptSpec>,
        input: ScriptResponseInput,
        engine: ScriptEngine,
    ): ScriptPhaseOutcome = aggregate(scripts.asReversed()) { spec -> engine.runResponse(spec, input) }

    /**
     * Shared aggregate walk. Iterates [ordered] collecting ran scripts'
     * verdicts/errors/logs, enforcing the terminal short-circuit and the log
     * guards (at most 16 lines; no more lines once 2048 chars are reached).
     */
    private fun aggregate(
        ordered: List<ScriptSpec>,
        run: (ScriptSpec) -> RunResult,
    ): ScriptPhaseOutcome {
        val ranIds = mutableListOf<String>()
        val verdicts = mutableListOf<Pair<String, ScriptVerdict>>()
        val mergedLog = mutableListOf<String>()
        var totalLogChars = 0
        var firstError: String? = null

        for (spec in ordered) {
            val result = run(spec)
            // Skipped scripts add no id, verdict, error or log, and cannot short-circuit the
            // chain.
            if (!result.ran) continue

            // A script with a terminal verdict is still recorded here before the loop breaks.
            ranIds += spec.id
            verdicts += spec.id to result.verdict
            if (firstError == null && result.error != null) firstError = result.error

            for (line in result.log) {
                // The line cap counts merged lines across all scripts, not per script.
                if (mergedLog.size >= ScriptLimits.logMaxLines) break
                // The char cap is checked before adding, so one long line can push the total past
                // 2048. For example, 2000 chars followed by a 500-char line gives 2500.
                if (totalLogChars >= ScriptLimits.logMaxBytes) break
                mergedLog += line
                totalLogChars += line.length
            }

            // A terminal verdict short-circuits the rest of the chain.
            if (ScriptPhaseOutcome.isTerminal(result.verdict)) break
        }

        return ScriptPhaseOutcome(
            scriptRan = ranIds,
            scriptError = firstError,
            scriptTrace = mergedLog,
            verdicts = verdicts,
        )
    }
}
