/*
 * Runs ScriptSpec hooks through ScriptChainRunner on one ScriptEngine, which use closes
 * afterwards. The request chain follows list order and stops after a terminal verdict. The
 * response chain returns only the verdicts of scripts that define onResponse. A script whose
 * top-level code never finishes is skipped so that the next script still runs.
 */
package net.cybetec.devtools.control

import net.cybetec.devtools.control.script.ScriptChainRunner
import net.cybetec.devtools.control.script.ScriptEngine
import net.cybetec.devtools.control.script.ScriptRequestInput
import net.cybetec.devtools.control.script.ScriptRequestView
import net.cybetec.devtools.control.script.ScriptResponseInput
import net.cybetec.devtools.control.script.ScriptSpec
import net.cybetec.devtools.control.script.ScriptVerdict
import org.junit.Assert.assertEquals
import org.junit.Test

class ScriptChainTest {
    @Test
    fun chainsRunOnRhinoInOrderAndStopAtATerminalVerdict() {
        // onRequest only logs and returns nothing, so it is not a verdict and the chain goes on.
        // onResponse returns a status one higher than it received.
        val logger = ScriptSpec(id = "s1", code = """
            function onRequest(req) { cybetec.log("saw " + req.host) }
            function onResponse(res) { return { status: res.status + 1 } }""")
        val blocker = ScriptSpec(id = "s2", code = "function onRequest(req) { return cybetec.block(451, 'no') }")
        // If s3 ran, "never" would show up in scriptTrace, which holds only s1's log line.
        val late = ScriptSpec(id = "s3", code = "function onRequest(req) { cybetec.log('never') }")
        val view = ScriptRequestView("GET", "https://a.test/x", "a.test", "/x", emptyMap())
        ScriptEngine().use { engine ->
            val req = ScriptChainRunner.runRequestChain(
                listOf(logger, blocker, late), ScriptRequestInput("GET", "https://a.test/x", "a.test", "/x", emptyMap()), engine,
            )
            // s3 is missing because s2's Block is terminal.
            assertEquals(listOf("s1", "s2"), req.scriptRan)
            assertEquals(listOf("saw a.test"), req.scriptTrace)
            // The third Block field is null when block() is given only a status and a message.
            assertEquals(ScriptVerdict.Block(451, "no", null), req.verdicts.last().second)
            // Response phase runs in reverse; s2 has no response hook and does not count as ran.
            val res = ScriptChainRunner.runResponseChain(listOf(logger, blocker), ScriptResponseInput(200, emptyMap(), view), engine)
            // Only s1 has onResponse: 200 becomes 201, and the other two MutateResponse fields
            // stay null.
            assertEquals(listOf("s1" to ScriptVerdict.MutateResponse(201, null, null)), res.verdicts)
        }
    }

    /**
     * The test timeout stops the test itself if the engine never interrupts the loop.
     */
    @Test(timeout = 20_000)
    fun aHookWhoseTopLevelCodeNeverEndsIsSkippedAndTheNextRuns() {
        // The endless loop runs at the top level before onRequest is defined, so loading the
        // script hangs. Its block(403) never shows up in the verdicts.
        val stuck = ScriptSpec(id = "s1", code = "while (true) {}\nfunction onRequest(req) { return cybetec.block(403) }")
        val next = ScriptSpec(id = "s2", code = "function onRequest(req) { return cybetec.block(451, 'no') }")
        ScriptEngine().use { engine ->
            val req = ScriptChainRunner.runRequestChain(listOf(stuck, next), ScriptRequestInput("GET", "https://a.test/", "a.test", "/", emptyMap()), engine)
            assertEquals(listOf("s2" to ScriptVerdict.Block(451, "no", null)), req.verdicts)
        }
    }
}
