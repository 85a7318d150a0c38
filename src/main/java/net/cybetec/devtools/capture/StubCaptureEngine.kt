/*
 * Stands in for a CaptureEngine without producing traffic: start() and stop() both leave state at
 * STOPPED, and pairs carries only what callers push through emit.
 */
package net.cybetec.devtools.capture

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import net.cybetec.devtools.core.capture.CaptureEngine
import net.cybetec.devtools.core.capture.CaptureState
import net.cybetec.devtools.core.capture.CapturedPair

/**
 * 스켈레톤 전용: 실제론 패킷을 만들어내지 않으며, start() 후에도 상태는 STOPPED로 남는다.
 */
class StubCaptureEngine : CaptureEngine {
    /**
     * tryEmit in emit fails only when these 256 buffer slots fill behind a slow collector; with no
     * collector, pairs are dropped yet reported as emitted.
     */
    private val _pairs = MutableSharedFlow<CapturedPair>(extraBufferCapacity = 256)
    override val pairs: SharedFlow<CapturedPair> = _pairs.asSharedFlow()

    private val _state = MutableStateFlow(CaptureState.STOPPED)
    override val state: StateFlow<CaptureState> = _state.asStateFlow()

    override suspend fun start() {
        _state.value = CaptureState.STOPPED
    }

    override suspend fun stop() {
        _state.value = CaptureState.STOPPED
    }

    /**
     * 캡처된 트랜잭션을 주입하는 입구
     */
    fun emit(pair: CapturedPair): Boolean = _pairs.tryEmit(pair)
}
