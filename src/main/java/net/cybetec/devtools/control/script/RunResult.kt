package net.cybetec.devtools.control.script

/** The runner's output for one script execution. */
data class RunResult(
    val verdict: ScriptVerdict,
    val log: List<String>,
    val error: String?,
    val ran: Boolean,
) {
    /**
     * NOT_RUN carries a Pass verdict, but chain aggregation ignores it because ran is false.
     */
    companion object {
        /** A result representing "this script did not run". */
        val NOT_RUN: RunResult = RunResult(
            verdict = ScriptVerdict.Pass,
            log = emptyList(),
            error = null,
            ran = false,
        )
    }
}
