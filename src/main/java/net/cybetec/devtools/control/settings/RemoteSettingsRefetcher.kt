package net.cybetec.devtools.control.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 원격 설정 re-fetch 요청을 두 경로로 묶어내는 thin wiring.
 *
 * [requestRefetch]는 [RefetchCoalescer]의 결정에 따라 곧장 repo.refetch를 수행하거나,
 * 창(window)이 지난 뒤 누적된 요청을 후행(trailing) 1회로 결합한다.
 * [reconcileOnActivity]는 [SettingsReconcileThrottle]로 burst를 제한한 채 같은 repo.refetch를 호출한다.
 *
 * coalescer와 throttle의 상태는 이 클래스의 [mutex]를 보유한 채로만 읽고 쓴다.
 * repo.refetch 호출 자체는 mutex 밖에서 수행된다.
 */
class RemoteSettingsRefetcher(
    private val repo: AndroidSettingsRepository,
    private val scope: CoroutineScope,
    private val deviceUuidProvider: () -> String?,
    private val coalescer: RefetchCoalescer = RefetchCoalescer(),
    private val reconcileThrottle: SettingsReconcileThrottle = SettingsReconcileThrottle(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()

    /** [RefetchCoalescer]의 결정이 FETCH_NOW일 때만 fetch하고, 후행 호출은 [fetchThenSettle]이 이어받는다. */
    fun requestRefetch() {
        scope.launch {
            // Reading clock() inside the lock keeps timestamps in the same order the coalescer
            // sees them.
            val decision = mutex.withLock { coalescer.request(clock()) }
            if (decision == RefetchCoalescer.Decision.FETCH_NOW) {
                fetchThenSettle()
            }
            // FETCH_NOW가 아니면 여기서는 fetch하지 않는다
        }
    }

    /**
     * [SettingsReconcileThrottle]로 burst를 제한하되, trailing-edge [requestRefetch]와 무관한 독립 경로.
     */
    fun reconcileOnActivity() {
        scope.launch {
            // Only the throttle is consulted here and coalescer state is left untouched, so this
            // fetch can overlap a coalesced one.
            if (mutex.withLock { reconcileThrottle.shouldReconcile(clock()) }) {
                doFetch()
            }
        }
    }

    /**
     * 한 번 fetch한 뒤 [RefetchCoalescer.finished]가 후행 호출을 예약하면 [RefetchCoalescer.windowMs]만큼
     * 기다렸다가, [RefetchCoalescer.runTrailing]이 true일 때 같은 규칙으로 다시 fetch한다.
     */
    private suspend fun fetchThenSettle() {
        doFetch()
        // Also reached when doFetch skipped for a missing UUID, so the coalescer still learns the
        // fetch ended.
        val completion = mutex.withLock { coalescer.finished() }
        if (completion == RefetchCoalescer.Completion.SCHEDULE_TRAILING) {
            // The wait holds no lock, so requests arriving meanwhile can still be recorded by
            // coalescer.request.
            delay(coalescer.windowMs)
            val runTrailing = mutex.withLock { coalescer.runTrailing(clock()) }
            if (runTrailing) {
                // Recursing calls finished() again, so trailing fetches chain only while the
                // coalescer keeps scheduling them.
                fetchThenSettle()
            }
        }
    }

    /** 기기 UUID가 없으면 fetch를 건너뛴다. */
    private suspend fun doFetch() {
        val uuid = deviceUuidProvider() ?: return
        repo.refetch(uuid)
    }
}
