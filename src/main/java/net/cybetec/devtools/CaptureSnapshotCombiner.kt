package net.cybetec.devtools

import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.ui.traffic.model.Request
import net.cybetec.devtools.ui.traffic.model.TrafficStats

/** 캡처 5-튜플을 [AppViewModel.CaptureSnapshot]으로 결합. */
internal class CaptureSnapshotCombiner {
    /**
     * A suspend operator taking five values, so it fits a flow combine transform; the parameter
     * order is positional.
     */
    suspend operator fun invoke(
        mode: CaptureMode,
        count: Int,
        online: Boolean,
        entries: List<Request>,
        stats: TrafficStats,
    ): AppViewModel.CaptureSnapshot = AppViewModel.CaptureSnapshot(mode, count, online, entries, stats)
}
