package net.cybetec.devtools.pairing.refresh

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.cybetec.devtools.pairing.IdentityEventBus
import net.cybetec.devtools.pairing.UserSessionRepository

/**
 * Keeps the stored session fresh in the background: sleeps until [SessionRefreshDecision]'s
 * next delay, refreshes through [refresher], retries a transient failure after
 * [SessionRefreshDecision.RETRY_DELAY_SECONDS], and stops when no session is left.
 */
class SessionRefreshScheduler(
    private val refresher: SessionRefresher,
    private val store: UserSessionRepository,
    private val scope: CoroutineScope,
) {
    private var timer: Job? = null
    private var observer: Job? = null

    /** Restarts the timer on every identity change, so a new session is scheduled at once. */
    @Synchronized
    fun observe(events: IdentityEventBus) {
        observer?.cancel()
        observer = scope.launch { events.events.collect { start() } }
    }

    @Synchronized
    fun start() {
        timer?.cancel()
        timer = scope.launch {
            while (true) {
                val session = store.read() ?: return@launch
                delay(SessionRefreshDecision.nextDelaySeconds(session.expiresAt, Instant.now()) * 1000)
                when (refresher.refreshIfNeeded()) {
                    RefreshOutcome.Wiped, RefreshOutcome.NoSession -> return@launch
                    is RefreshOutcome.TransientFailure -> delay(SessionRefreshDecision.RETRY_DELAY_SECONDS * 1000)
                    else -> Unit
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        timer?.cancel()
        timer = null
    }
}
