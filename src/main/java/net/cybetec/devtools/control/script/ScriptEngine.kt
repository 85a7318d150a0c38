package net.cybetec.devtools.control.script

import java.io.Closeable
import java.util.UUID

/**
 * Compiles and invokes script hooks over a [JsRuntime], with a fresh per-call
 * context and a 50 ms budget enforced inside the runtime.
 *
 * One monitor guards the runtime and the compiled-mask table, and it is held for
 * the whole compile→run, so a concurrent [close] cannot invalidate a hook that is
 * in use.
 *
 * [runRequest]/[runResponse] take a [ScriptSpec] and key the compiled-mask table on
 * [ScriptSpec.cacheKey]. [runInlineRequest]/[runInlineResponse] take a raw code
 * string and key it on a slot built from the rule id and the code's hash.
 */
class ScriptEngine(
    /** The execution seam. Defaults to the Rhino implementation. */
    private val runtime: JsRuntime = RhinoJsRuntime(),
) : Closeable {

    /** Serializes the whole compile→run per engine and guards the mask table. */
    private val lock = Any()

    /** Compiled phase masks keyed on the hook slot. Guarded by [lock]. */
    private val masks = HashMap<String, Int>()

    /** Install the [ScriptHarness.GLOBALS_SOURCE] globals on first use (idempotent). */
    private fun ensureInstalled() {
        // Only reached from run under lock, so this check-then-set cannot race. After close resets
        // the flag, the next run installs the globals into the runtime again.
        if (installed) return
        runtime.installGlobals(ScriptHarness.GLOBALS_SOURCE)
        installed = true
    }

    /**
     * Guarded by lock and reset by close.
     */
    private var installed = false

    /**
     * Run a standalone script's request hook against [input]. A script without a
     * request hook yields [RunResult.NOT_RUN].
     */
    fun runRequest(spec: ScriptSpec, input: ScriptRequestInput): RunResult =
        run(spec.cacheKey, spec.code, phase = 0, phaseName = "request", inputJson = ScriptInputJson.request(input))

    /** Standalone response hook. See [runRequest]. */
    fun runResponse(spec: ScriptSpec, input: ScriptResponseInput): RunResult =
        run(spec.cacheKey, spec.code, phase = 1, phaseName = "response", inputJson = ScriptInputJson.response(input))

    /**
     * Run an inline request hook. [ruleId] namespaces the internal slot so an inline
     * hook does not collide with a standalone `cacheKey`.
     */
    fun runInlineRequest(ruleId: String, code: String, input: ScriptRequestInput): RunResult =
        run(inlineSlot(ruleId, code), code, phase = 0, phaseName = "request", inputJson = ScriptInputJson.request(input))

    /** Inline response hook. See [runInlineRequest]. */
    fun runInlineResponse(ruleId: String, code: String, input: ScriptResponseInput): RunResult =
        run(inlineSlot(ruleId, code), code, phase = 1, phaseName = "response", inputJson = ScriptInputJson.response(input))

    /**
     * The shared compile→run core. [slot] is the hook's runtime slot and mask-table
     * key; [code] is the source the runtime compiles. Phase 0 (request) needs mask
     * bit 1, phase 1 (response) needs bit 2; otherwise the result is [RunResult.NOT_RUN].
     */
    private fun run(
        slot: String,
        code: String,
        phase: Int,
        phaseName: String,
        inputJson: String,
    ): RunResult = synchronized(lock) {
        ensureInstalled()
        val mask = ensureCompiled(slot, code)
        // Mask bit 1 means a request hook exists and bit 2 a response hook. With mask 2, a
        // request-phase call returns NOT_RUN without entering the runtime; mask 3 serves both
        // phases.
        if ((mask and (if (phase == 0) 1 else 2)) == 0) return@synchronized RunResult.NOT_RUN
        // A new seed per call is what cybetec.uuid() returns, so the value is fixed within one
        // call and differs between calls.
        val seed = UUID.randomUUID().toString()
        val raw = runtime.runHook(
            slot = slot,
            which = phase,
            phase = phaseName,
            inputJson = inputJson,
            seed = seed,
            timeoutMs = ScriptLimits.hookTimeLimitMs,
        )
        ScriptVerdictInterpreter.interpret(raw)
    }

    /** Compile [code] into the [slot]'s hook once, returning its stored phase mask. */
    private fun ensureCompiled(slot: String, code: String): Int {
        // A cached slot is never recompiled until close clears the table, so the slot key alone
        // decides whether compileHook runs.
        masks[slot]?.let { return it }
        return runtime.compileHook(slot, code).also { masks[slot] = it }
    }

    /**
     * The code hash gives edited inline code a new slot, and the ruleId prefix keeps two rules
     * with identical code apart.
     */
    private fun inlineSlot(ruleId: String, code: String): String =
        "inline:" + ruleId + "@" + code.hashCode()

    /** Close the runtime and forget compiled hooks; the next run reinstalls the globals. */
    override fun close() = synchronized(lock) {
        // Runs under the same lock as run, so no call sees a closed runtime with a stale mask or
        // installed flag.
        runtime.close()
        masks.clear()
        installed = false
    }
}
