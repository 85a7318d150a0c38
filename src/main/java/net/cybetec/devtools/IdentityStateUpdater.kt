package net.cybetec.devtools

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.pairing.IdentityEvent

/** 신원 이벤트마다 세션/페어링 상태를 다시 읽어 [AppUiState] 신원 필드에 patch. */
internal class IdentityStateUpdater(private val model: AppViewModel) : FlowCollector<IdentityEvent> {
    override suspend fun emit(value: IdentityEvent) {
        // The event value is not inspected; every event triggers a fresh read of both stores.
        val session = model.graph.sessionStore.read()
        val paired = model.graph.jwtStore.isPaired()
        // Cleared only on unpair; a paired event leaves the flag as it was.
        if (!paired) model.controlPlaneStarted = false
        model._state.update {
            it.copy(
                isPaired = paired,
                accountEmail = session?.email,
                // 페어링이 풀리면 캡처도 끈다.
                captureMode = if (paired) it.captureMode else CaptureMode.OFF,
                accounts = model.readAccounts(),
            )
        }
    }
}
