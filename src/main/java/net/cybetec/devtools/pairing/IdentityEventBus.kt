package net.cybetec.devtools.pairing

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Event bus for [IdentityEvent]s. Posting never suspends; when the buffer is full
 * the oldest pending event is dropped.
 */
class IdentityEventBus {
    private val _events = MutableSharedFlow<IdentityEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<IdentityEvent> = _events.asSharedFlow()

    fun post(event: IdentityEvent) {
        // With DROP_OLDEST, tryEmit never fails, so its result is ignored; with no subscribers,
        // replay 0 means the event is lost.
        _events.tryEmit(event)
    }
}
