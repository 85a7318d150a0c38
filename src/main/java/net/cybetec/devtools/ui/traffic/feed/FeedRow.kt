/*
 * Renders one captured request as a clickable entry of up to three rows in a traffic feed. FeedRow
 * puts method, path and status on the first row, and security icon, host, size, duration and clock
 * time on the second. It then passes the request to RowBadges for an optional third row of colored
 * labels. RowBadges collects its labels in a fixed order and draws nothing when none apply, so
 * rows without flags stay two rows tall. Neither function holds state, and onClick is the only way
 * back to the caller.
 */
package net.cybetec.devtools.ui.traffic.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.ui.traffic.components.MethodBadge
import net.cybetec.devtools.ui.traffic.components.SecureIcon
import net.cybetec.devtools.ui.traffic.components.StatusBadge
import net.cybetec.devtools.ui.traffic.format.ByteFormat
import net.cybetec.devtools.ui.traffic.format.TimeFormat
import net.cybetec.devtools.ui.traffic.format.TrafficPalette
import net.cybetec.devtools.ui.traffic.model.Request

/** One dense log line. */
@Composable
fun FeedRow(
    request: Request,
    decrypted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before padding, so the tap area includes the padding around the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MethodBadge(request.method)
            // weight(1f) gives the path the width left over by the two badges, so a long path is
            // ellipsized rather than pushing the status badge off the row.
            Text(request.displayPath, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
            StatusBadge(request.status)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SecureIcon(request.isSecure, decrypted)
            // The host likewise takes the remaining width, keeping the size, duration and time
            // labels at the right edge.
            Text(request.host, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall)
            // Size appears only for a positive byte count, so a response with zero bytes leaves no
            // gap.
            if (request.responseSize > 0) {
                Text(ByteFormat.short(request.responseSize),
                    color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            }
            Text(TimeFormat.duration(request.durationSeconds),
                color = TrafficPalette.durationColor(request.durationSeconds),
                style = MaterialTheme.typography.labelSmall)
            Text(TimeFormat.clock(request.timestamp),
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
        RowBadges(request)
    }
}

@Composable
private fun RowBadges(request: Request) {
    val badges = buildList<Pair<String, androidx.compose.ui.graphics.Color>> {
        // A blocked request shows its action uppercased, e.g. an action of "drop" becomes DROP.
        request.blocked?.let { add(it.action.uppercase() to MaterialTheme.colorScheme.error) }
        if (request.resent) add("RESENT" to MaterialTheme.colorScheme.tertiary)
        // The label carries the number of scripts, e.g. two entries give "SCRIPT 2".
        if (request.scriptRan.isNotEmpty()) add("SCRIPT ${request.scriptRan.size}" to MaterialTheme.colorScheme.primary)
        // Only encrypted HTTPS requests whose decision is present and not "decrypted" get this
        // label; underscores become spaces, so "pass_through" reads PASS THROUGH.
        if (request.mitmDecision != null && request.mitmDecision != "decrypted" && request.isEncryptedHttps) {
            add(request.mitmDecision.replace('_', ' ').uppercase() to MaterialTheme.colorScheme.outline)
        }
    }
    // Returning early avoids an empty Row.
    if (badges.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each label is white text on its own color, clipped to small rounded corners.
        badges.forEach { (label, color) ->
            Text(label, color = androidx.compose.ui.graphics.Color.White,
                style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace,
                modifier = Modifier.clip(RoundedCornerShape(3.dp))
                    .background(color).padding(horizontal = 4.dp, vertical = 1.dp))
        }
    }
}
