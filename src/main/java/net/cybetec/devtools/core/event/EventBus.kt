package net.cybetec.devtools.core.event

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * In-process typed event bus. Events are not replayed; [emit] returns false
 * when the buffer is full.
 */
class EventBus(bufferCapacity: Int = 64) {
    /**
     * No replay, so collectors only see events emitted after they subscribe.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = bufferCapacity)
    val events: SharedFlow<AppEvent> = _events.asSharedFlow()

    /**
     * Never suspends. With no collectors it still returns true and the event is lost.
     */
    fun emit(event: AppEvent): Boolean = _events.tryEmit(event)
}
