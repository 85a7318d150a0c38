package net.cybetec.devtools.control.script

import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Real [JsRuntime] backed by Mozilla Rhino.
 *
 * A shared top-level scope is created lazily on first use; the harness
 * globals live on it. Each [runHook] enters a Rhino [Context] on that scope,
 * reads the phase function for the requested slot, and invokes the harness
 * `__bmRunHook` with `(fn, phase, inputJson, seed)`.
 *
 * A [ContextFactory] subclass enforces the time-box deadline via
 * `observeInstructionCount`.
 */
class RhinoJsRuntime : JsRuntime {
    private val factory = TimeboxedContextFactory()
    private var scope: ScriptableObject? = null
    /**
     * Keyed by slot; a later compileHook for the same slot replaces the earlier phases.
     */
    private val compiled = HashMap<String, Scriptable>()

    override fun installGlobals(source: String) {
        execute { cx, sc -> cx.evaluateString(sc, source, "harness", 1, null) }
    }

    override fun compileHook(slot: String, code: String): Int {
        return try {
            // Time-boxed like a hook run: the user code's top level runs here.
            execute(ScriptLimits.hookTimeLimitMs) { cx, sc ->
                // Wrap the user code so the phase functions are RETURNED as a plain
                // object (the wrapper's return value is the eval result). Each key
                // is undefined when not declared.
                val wrapped = buildString {
                    append("(function(){\n")
                    append(code)
                    append("\n; return { onRequest: (typeof onRequest!=='undefined')?onRequest:undefined, onResponse: (typeof onResponse!=='undefined')?onResponse:undefined }; })()")
                }
                val result = cx.evaluateString(sc, wrapped, "hook:$slot", 1, null)
                // A non-object result returns 0 without recording the slot.
                val phases = result as? Scriptable ?: return@execute 0
                compiled[slot] = phases
                var mask = 0
                if (ScriptableObject.getProperty(phases, "onRequest") is Function) mask = mask or 1
                if (ScriptableObject.getProperty(phases, "onResponse") is Function) mask = mask or 2
                mask
            }
        } catch (e: Throwable) {
            // Tolerant compile: a syntax error or a timeout returns 0, never throws.
            0
        }
    }

    override fun runHook(slot: String, which: Int, phase: String, inputJson: String, seed: String, timeoutMs: Long): String? {
        // An unknown slot returns null without entering a Rhino context.
        val phases = compiled[slot] ?: return null
        return try {
            execute(timeoutMs) { cx, sc ->
                val name = if (which == 0) "onRequest" else "onResponse"
                val fn = ScriptableObject.getProperty(phases, name) as? Function ?: return@execute null
                val helper = ScriptableObject.getProperty(sc, "__bmRunHook") as? Function ?: return@execute null
                val result = helper.call(cx, sc, sc, arrayOf(fn, phase, inputJson, seed))
                Context.toString(result)
            }
        } catch (e: Throwable) {
            // Tolerant: hook error / timeout / deep recursion -> null.
            null
        }
    }

    override fun close() {
        compiled.clear()
        // Dropping the scope also discards the harness globals. A fresh scope is created lazily,
        // so installGlobals must run again before runHook can find __bmRunHook.
        scope = null
    }

    /**
     * Enter a Rhino context, lazily initialize the shared scope, then run
     * [block]. The deadline is set/cleared around the block so a hot loop
     * trips the configured timeout: `observeInstructionCount` checks it and
     * throws [ScriptTimeoutError] once it has passed.
     */
    private fun <T> execute(deadlineMs: Long? = null, block: (Context, Scriptable) -> T): T {
        val cx = factory.enterContext()
        try {
            val sc = ensureScope(cx)
            // The deadline is absolute on the monotonic clock: a timeoutMs of 50 gives nanoTime()
            // + 50,000,000. It is set after ensureScope, so creating the scope is not time-boxed.
            if (deadlineMs != null) factory.setDeadline(System.nanoTime() + deadlineMs * 1_000_000L)
            return block(cx, sc)
        } finally {
            // Cleared in finally so a timeout or hook error cannot leave a deadline on this
            // thread. A stale deadline would trip later untimed calls such as installGlobals.
            factory.clearDeadline()
            Context.exit()
        }
    }

    private fun ensureScope(cx: Context): ScriptableObject {
        val existing = scope
        if (existing != null) return existing
        val created = cx.initStandardObjects()
        scope = created
        return created
    }

    /** Time-boxed, recursion-safe Rhino ContextFactory. */
    private class TimeboxedContextFactory : ContextFactory() {
        /**
         * ThreadLocal, so each thread entering a context sees only the deadline it set.
         */
        private val deadlineNanos = ThreadLocal<Long?>()

        fun setDeadline(nanos: Long) {
            deadlineNanos.set(nanos)
        }

        fun clearDeadline() {
            deadlineNanos.remove()
        }

        override fun makeContext(): Context {
            val cx = super.makeContext()
            // Interpreted mode (-1) so observeInstructionCount fires.
            cx.optimizationLevel = -1
            // The observer fires about every 10,000 interpreted instructions. A timeout is
            // therefore detected at that granularity, not exactly at the deadline.
            cx.instructionObserverThreshold = 10_000
            cx.languageVersion = Context.VERSION_ES6
            // Bound deep recursion so runaway recursion errors out instead of
            // overflowing the host stack.
            cx.maximumInterpreterStackDepth = 2000
            return cx
        }

        override fun observeInstructionCount(cx: Context, instructionCount: Int) {
            // With no deadline set, which is the case for installGlobals, the script is never
            // time-boxed.
            val deadline = deadlineNanos.get() ?: return
            if (System.nanoTime() > deadline) {
                throw ScriptTimeoutError()
            }
        }
    }
}
