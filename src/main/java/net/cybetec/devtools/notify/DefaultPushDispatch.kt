/*
 * Launches each block as a new coroutine on one shared IO scope and returns at once.
 */
package net.cybetec.devtools.notify

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Fire-and-forget on the IO dispatcher.
object DefaultPushDispatch : PushDispatch {
    /**
     * SupervisorJob keeps one failed block from cancelling the other launched blocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override fun run(block: suspend () -> Unit) {
        scope.launch { block() }
    }
}
