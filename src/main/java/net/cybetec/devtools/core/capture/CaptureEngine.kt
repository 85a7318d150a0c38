package net.cybetec.devtools.core.capture

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Generic capture-engine interface.
 *
 * start()/stop() bracket the lifecycle, `state` is the lifecycle StateFlow,
 * and `pairs` is the SharedFlow of captured request/response pairs.
 */
interface CaptureEngine {
    /** Bring the engine up. */
    suspend fun start()

    /** Tear the engine down. */
    suspend fun stop()

    /** Lifecycle state of the engine. */
    val state: StateFlow<CaptureState>

    /** Captured request/response pairs, streamed as they land. */
    val pairs: SharedFlow<CapturedPair>
}
