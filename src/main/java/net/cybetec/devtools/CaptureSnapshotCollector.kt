package net.cybetec.devtools

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 캡처 스냅샷의 5개 필드를 [AppUiState]에 patch로 합친다. */
internal class CaptureSnapshotCollector(private val model: AppViewModel) : FlowCollector<AppViewModel.CaptureSnapshot> {
    override suspend fun emit(value: AppViewModel.CaptureSnapshot) {
        // update retries on concurrent writes, so the five capture fields land together and the
        // other fields are kept.
        model._state.update {
            it.copy(
                captureMode = value.mode,
                capturedCount = value.count,
                capturingCrossDevice = value.online,
                capturedEntries = value.entries,
                captureStats = value.stats,
            )
        }
    }
}
