/*
 * Shows the Traffic feature as one top bar above a body that switches between the request feed,
 * the statistics screen and a single-request inspector. The caller supplies the data and
 * callbacks. This code routes them to whichever screen is shown and owns the navigation, filter
 * and inspector state. The destination and the filter are written as string lists by list-based
 * Savers and read back by position, so each saver's save and restore order must match. The title,
 * the back arrow and the actions all read the same destination, so one assignment to it updates
 * the whole bar. When a saved destination is restored, an unrecognised tag falls back to the feed.
 */
package net.cybetec.devtools.ui.traffic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.traffic.components.CaptureIndicator
import net.cybetec.devtools.ui.traffic.feed.TrafficFeedScreen
import net.cybetec.devtools.ui.traffic.inspector.RequestDetailScreen
import net.cybetec.devtools.ui.traffic.model.ContentCategory
import net.cybetec.devtools.ui.traffic.model.Request
import net.cybetec.devtools.ui.traffic.model.SecureFilter
import net.cybetec.devtools.ui.traffic.model.TrafficFilterState
import net.cybetec.devtools.ui.traffic.model.TrafficStats
import net.cybetec.devtools.ui.traffic.stats.StatisticsScreen

/**
 * Root of the Traffic feature. Holds the shell state: the current screen, the feed filter
 * and the host last enabled from the inspector. Peer screens replace each other; "Back"
 * from a leaf returns to the feed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrafficFeature(
    entries: List<Request>,
    stats: TrafficStats,
    indicator: CaptureIndicator,
    decryptsHost: (String) -> Boolean,
    onStartCapture: () -> Unit,
    onStopCapture: () -> Unit,
    onClear: () -> Unit,
    onSendTestEntry: () -> Unit,
    onEnableSsl: (String) -> Unit,
    modifier: Modifier = Modifier,
    openEntryId: String? = null,
    onEntryOpened: () -> Unit = {},
) {
    // Every navigation step writes this one variable and no back stack is kept. So Back, whether
    // from the arrow or the system, always lands on the feed, even when the previous screen was
    // statistics.
    var dest by rememberSaveable(stateSaver = TrafficDestSaver) {
        mutableStateOf<TrafficDest>(TrafficDest.Feed)
    }
    // A deep link to a request opens its inspector, then is reported opened.
    LaunchedEffect(openEntryId) { openEntryId?.let { dest = TrafficDest.Detail(it); onEntryOpened() } }
    // The filter lives here rather than inside the feed screen, so it is kept while the user
    // visits statistics or the inspector and comes back. The feed only reports edits through
    // onFilterChange.
    var filter by rememberSaveable(stateSaver = TrafficFilterSaver) {
        mutableStateOf(TrafficFilterState())
    }
    // Host last passed to onEnableSsl from the inspector; drives its just-enabled flag.
    var sslEnabledHost by remember { mutableStateOf<String?>(null) }

    // detailId is null unless the destination is Detail. The request is then looked up by id in
    // the current entries on every recomposition, so it follows updates to that entry. If several
    // entries share an id, the first one wins.
    val detailId = (dest as? TrafficDest.Detail)?.id
    val detailRequest = detailId?.let { id -> entries.firstOrNull { it.id == id } }

    // In-app Back from a leaf returns to the feed.
    BackHandler(enabled = dest !is TrafficDest.Feed) { dest = TrafficDest.Feed }

    // The content fills the given modifier. The top bar takes its natural height and the body
    // below gets the rest.
    Column(modifier = modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(topTitle(dest, detailRequest)) },
            navigationIcon = {
                if (dest !is TrafficDest.Feed) {
                    // Does the same as the BackHandler above, so the arrow and the system Back
                    // behave identically.
                    IconButton(onClick = { dest = TrafficDest.Feed }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            },
            actions = {
                if (dest is TrafficDest.Feed) {
                    // Capture controls and the overflow menu appear only on the feed. Leaf screens
                    // show just the title and the back arrow.
                    CaptureToggle(indicator, onStartCapture, onStopCapture)
                    OverflowMenu(
                        onStats = { dest = TrafficDest.Stats },
                        onClear = onClear,
                        onSendTest = onSendTestEntry,
                    )
                }
            },
        )

        // weight(1f) gives the body all height left after the top bar. fillMaxSize then makes each
        // child screen fill that space.
        Box(modifier = Modifier.weight(1f).fillMaxSize()) {
            when (val current = dest) {
                is TrafficDest.Feed ->
                    TrafficFeedScreen(
                        entries = entries,
                        stats = stats,
                        indicator = indicator,
                        filter = filter,
                        onFilterChange = { filter = it },
                        decryptsHost = decryptsHost,
                        onOpenRequest = {
                            sslEnabledHost = null // each detail view starts with no host enabled
                            dest = TrafficDest.Detail(it.id)
                        },
                    )
                is TrafficDest.Stats ->
                    StatisticsScreen(stats = stats)
                is TrafficDest.Detail -> {
                    // Selected request no longer in the entries: return to the feed.
                    if (detailRequest == null) {
                        // Assigning state during composition schedules a recomposition that shows
                        // the feed instead. This happens when the id is no longer among the
                        // entries, for example after onClear, or when a restored Detail id matches
                        // no entry.
                        dest = TrafficDest.Feed
                    } else {
                        // sslJustEnabled is true only when the host last enabled here equals this
                        // request's host. sslEnabledHost uses remember, not rememberSaveable, so it
                        // resets to null when the state is recreated, while dest and filter are
                        // restored.
                        RequestDetailScreen(
                            request = detailRequest,
                            sslJustEnabled = sslEnabledHost == detailRequest.host,
                            onEnableSsl = {
                                onEnableSsl(detailRequest.host)
                                sslEnabledHost = detailRequest.host
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CaptureToggle(
    indicator: CaptureIndicator,
    onStartCapture: () -> Unit,
    onStopCapture: () -> Unit,
) {
    // Only OFF shows the start button. Every other indicator value is treated as capturing and
    // shows stop.
    if (indicator == CaptureIndicator.OFF) {
        IconButton(onClick = onStartCapture) { Icon(Icons.Outlined.PlayArrow, "Start capture") }
    } else {
        IconButton(onClick = onStopCapture) { Icon(Icons.Outlined.Stop, "Stop capture") }
    }
}

@Composable
private fun OverflowMenu(
    onStats: () -> Unit,
    onClear: () -> Unit,
    onSendTest: () -> Unit,
) {
    // Menu visibility is plain remember state, so after the state is recreated the menu always
    // starts closed.
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) { Icon(Icons.Filled.MoreVert, "More") }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // Each item sets open to false before running its action. The menu is therefore already
        // dismissed when the action changes the screen or clears the log.
        DropdownMenuItem(
            text = { Text("Statistics") },
            onClick = { open = false; onStats() },
            leadingIcon = { Icon(Icons.Outlined.BarChart, null) },
        )
        // Clearing only calls the caller's onClear. If an inspector was open, the redirect to the
        // feed relies on the entries no longer containing its id.
        DropdownMenuItem(
            text = { Text("Clear log") },
            onClick = { open = false; onClear() },
            leadingIcon = { Icon(Icons.Outlined.DeleteSweep, null) },
        )
        DropdownMenuItem(
            text = { Text("Send test entry") },
            onClick = { open = false; onSendTest() },
            leadingIcon = { Icon(Icons.Filled.Bolt, null) },
        )
    }
}

/**
 * The Detail title is the request method and host joined by a space, for example "GET" and "api"
 * give "GET api". The generic fallback is used while detail is null, which is the frame before the
 * redirect to the feed.
 */
@Composable
private fun topTitle(dest: TrafficDest, detail: Request?): String = when (dest) {
    is TrafficDest.Feed -> tOr("android.network.title", "Capture")
    is TrafficDest.Stats -> tOr("android.stats.title", "Statistics")
    is TrafficDest.Detail -> detail?.let { "${it.method} ${it.host}" } ?: tOr("android.detail.title", "Request")
}

// Savers so the current screen and the feed filter survive configuration changes and process death.
private val TrafficDestSaver: Saver<TrafficDest, Any> = listSaver(
    save = { dest ->
        when (dest) {
            is TrafficDest.Feed -> listOf("feed")
            is TrafficDest.Stats -> listOf("stats")
            is TrafficDest.Detail -> listOf("detail", dest.id)
        }
    },
    restore = { saved ->
        when (saved.getOrNull(0)) {
            "stats" -> TrafficDest.Stats
            "detail" -> TrafficDest.Detail(saved[1])
            else -> TrafficDest.Feed
        }
    },
)

/**
 * Values are read back by index 0 to 5 in the same order they are saved. A null method or host is
 * stored as an empty string and comes back as null, so an empty string also comes back as null.
 * Category and secure are stored by enum name and rebuilt with valueOf, so a name with no matching
 * constant makes restore throw. newestFirst goes through toString and toBoolean: "true" restores
 * true, and anything else restores false.
 */
private val TrafficFilterSaver: Saver<TrafficFilterState, Any> = listSaver(
    save = { f ->
        listOf(
            f.search,
            f.category.name,
            f.method.orEmpty(),
            f.host.orEmpty(),
            f.secure.name,
            f.newestFirst.toString(),
        )
    },
    restore = { s ->
        TrafficFilterState(
            search = s[0],
            category = ContentCategory.valueOf(s[1]),
            method = s[2].ifEmpty { null },
            host = s[3].ifEmpty { null },
            secure = SecureFilter.valueOf(s[4]),
            newestFirst = s[5].toBoolean(),
        )
    },
)
