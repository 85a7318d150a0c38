/*
 * Renders the captured-traffic feed: a status bar with totals, a filter bar, and then either a
 * scrolling list of the requests that pass the current filter or an empty-state panel. The
 * filtered list and the method and host choices are derived from the given entries and filter, and
 * cached across recompositions. Filter edits leave through onFilterChange rather than being stored
 * here, so the caller owns the filter state and passes it back in. The empty panel tells "nothing
 * captured" apart from "nothing matches" by checking the unfiltered list.
 */
package net.cybetec.devtools.ui.traffic.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.traffic.components.CaptureIndicator
import net.cybetec.devtools.ui.traffic.components.CaptureStatusBar
import net.cybetec.devtools.ui.traffic.components.EmptyState
import net.cybetec.devtools.ui.traffic.components.FilterBar
import net.cybetec.devtools.ui.traffic.components.StatPillLabels
import net.cybetec.devtools.ui.traffic.model.Request
import net.cybetec.devtools.ui.traffic.model.TrafficFilter
import net.cybetec.devtools.ui.traffic.model.TrafficFilterState
import net.cybetec.devtools.ui.traffic.model.TrafficStats

/**
 * Traffic feed root: capture status, filter bar and the filtered request list.
 * The column fills the space given by [modifier].
 */
@Composable
fun TrafficFeedScreen(
    entries: List<Request>,
    stats: TrafficStats,
    indicator: CaptureIndicator,
    filter: TrafficFilterState,
    onFilterChange: (TrafficFilterState) -> Unit,
    decryptsHost: (String) -> Boolean,
    onOpenRequest: (Request) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filtering reruns only when entries or filter differs from the previous keys; otherwise
    // recomposition reuses the cached result.
    val filteredEntries = remember(entries, filter) { TrafficFilter.apply(entries, filter) }
    // The method and host options depend only on entries, so changing the filter does not
    // recompute them.
    val methods = remember(entries) { TrafficFilter.methods(entries) }
    // At most the first 20 hosts, in the order TrafficFilter.hosts returns them, are offered to
    // the filter bar; a shorter list is kept whole.
    val hosts = remember(entries) { TrafficFilter.hosts(entries).take(20) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CaptureStatusBar(
            indicator = indicator,
            statusLabel = captureLabel(indicator),
            total = stats.total,
            success = stats.success,
            failed = stats.failed,
            data = stats.bytes,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            labels = StatPillLabels(
                total = tOr("android.stat.total", "Total"),
                success = tOr("android.stat.ok", "OK"),
                failed = tOr("android.stat.fail", "Fail"),
                data = tOr("android.stat.data", "Data"),
            ),
        )

        // categoryCounts is a bound reference to stats, so the per-category counts come from stats
        // rather than from filteredEntries.
        FilterBar(
            filter = filter,
            categoryCounts = stats::categoryCount,
            methods = methods,
            hosts = hosts,
            onFilterChange = onFilterChange,
            searchPlaceholder = tOr("android.network.search", "Search URL, host, method…"),
            modifier = Modifier.padding(horizontal = 12.dp),
        )

        HorizontalDivider(modifier = Modifier.padding(top = 6.dp))

        // If there are 5 captured entries and none match, filtered is true and the "No matches"
        // panel shows; with 0 captured entries the capture hint shows instead.
        if (filteredEntries.isEmpty()) {
            FeedEmptyState(
                filtered = entries.isNotEmpty(),
                capturing = indicator == CaptureIndicator.CAPTURING,
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // Rows are keyed by id so each row keeps its identity and the scroll position
                // holds as new requests arrive; LazyColumn requires these ids to be unique.
                // decryptsHost is called for each row as that row composes.
                items(filteredEntries, key = { it.id }) { row ->
                    FeedRow(row, decryptsHost(row.host), onClick = { onOpenRequest(row) })
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Maps each of the three capture states to a localized label, with English text as the fallback.
 */
@Composable
private fun captureLabel(indicator: CaptureIndicator): String = when (indicator) {
    CaptureIndicator.OFF -> tOr("android.capture.off", "Capture off")
    CaptureIndicator.CONNECTING -> tOr("android.capture.connecting", "Connecting…")
    CaptureIndicator.CAPTURING -> tOr("android.capture.capturing", "Capturing")
}

@Composable
private fun FeedEmptyState(
    filtered: Boolean,
    capturing: Boolean,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The unfiltered branch picks its message from capturing: a waiting note while capture
        // runs, otherwise a prompt to start capture.
        if (!filtered) {
            EmptyState(
                icon = Icons.Filled.WifiTethering,
                title = tOr("android.network.empty.title", "No traffic captured yet"),
                message = if (capturing) {
                    tOr("android.network.empty.waiting", "Waiting for the first request…")
                } else {
                    tOr("android.network.empty.start", "Start capture to see traffic here.")
                },
            )
        } else {
            EmptyState(
                icon = Icons.Filled.SearchOff,
                title = tOr("android.network.nomatch.title", "No matches"),
                message = tOr("android.network.nomatch.message", "Adjust your search or filters."),
            )
        }
    }
}
