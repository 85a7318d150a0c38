package net.cybetec.devtools.control.script

import java.io.Closeable

/**
 * Embedded-JavaScript seam for script hooks. Hook compilation and execution go
 * through this interface; [RhinoJsRuntime] is the Rhino-backed implementation.
 *
 * Contract:
 * - [installGlobals] evaluates the harness source that defines the global
 *   helpers (such as `__bmRunHook`).
 * - [compileHook] evaluates hook [code] and records its `onRequest` / `onResponse`
 *   functions under [slot]. Returns a small bitmask of which phases were defined:
 *   bit0 (1) = `onRequest`, bit1 (2) = `onResponse`; `0` when none was defined
 *   or the script failed to compile (a bad script does not throw).
 * - [runHook] invokes the phase function ([which] 0 = `onRequest`, otherwise
 *   `onResponse`) with a [timeoutMs] deadline and returns its result as a
 *   [String]. On a hook error or a deadline timeout it returns `null`.
 * - [close] releases the underlying engine; by default it does nothing.
 */
interface JsRuntime : Closeable {
    /** Evaluate the harness [source] (globals only). */
    fun installGlobals(source: String)

    /** Compile [code] for [slot], recording its phase functions. Returns phase bitmask (0 = none / compile error). */
    fun compileHook(slot: String, code: String): Int

    /**
     * Run phase [which] (0=onRequest, otherwise onResponse) for [slot] with an already
     * JSON-encoded [inputJson] arg (and a per-request [seed]) under [timeoutMs].
     * Returns the phase's results, or null on error/timeout.
     */
    fun runHook(slot: String, which: Int, phase: String, inputJson: String, seed: String, timeoutMs: Long): String?

    override fun close() {}
}
