/*
 * Records what a script phase produced: names that ran, an optional error, trace lines and
 * labelled verdicts.
 */
package net.cybetec.devtools.control.script

data class ScriptPhaseOutcome(
    val scriptRan: List<String>,
    val scriptError: String?,
    val scriptTrace: List<String>,
    val verdicts: List<Pair<String, ScriptVerdict>>,
) {
    /**
     * True if any verdict is Block, Mock or Drop, so an empty list, as in EMPTY, gives false.
     */
    val terminated: Boolean get() = verdicts.any { isTerminal(it.second) }

    companion object {
        val EMPTY = ScriptPhaseOutcome(emptyList(), null, emptyList(), emptyList())
        fun isTerminal(v: ScriptVerdict) =
            v is ScriptVerdict.Block || v is ScriptVerdict.Mock || v is ScriptVerdict.Drop
    }
}
