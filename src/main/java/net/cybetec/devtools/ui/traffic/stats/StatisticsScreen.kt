/*
 * Renders a read-only dashboard from one TrafficStats snapshot. StatisticsScreen lays out two rows
 * of StatCard tiles, then TopDomainsCard and RecentErrorsCard, and each of these reads only the
 * fields it shows. Nothing here stores or changes data; the only state kept is the scroll position
 * from rememberScrollState, so passing a new stats object simply redraws every part. Labels come
 * from tOr with an English fallback, and numbers are formatted with Locale.US so the output does
 * not depend on the device locale.
 */
package net.cybetec.devtools.ui.traffic.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.util.Locale
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.traffic.format.ByteFormat
import net.cybetec.devtools.ui.traffic.format.TrafficPalette
import net.cybetec.devtools.ui.traffic.model.TrafficStats

/**
 * Scrollable statistics view: request totals, success rate, transferred data and average
 * latency tiles, followed by the top domains and the recent errors.
 */
@Composable
fun StatisticsScreen(stats: TrafficStats, modifier: Modifier = Modifier) {
  // The scroll modifier comes before padding, so the 14dp inset lies inside the scrolled content
  // and moves with it.
  Column(
      modifier
          .fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Each tile takes weight(1f), so both tiles in a row get equal width whatever the length of
    // their values.
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.spacedBy(10.dp),
        Alignment.Top,
    ) {
      StatCard(Icons.Filled.SwapVert, stats.total.toString(), tOr("android.stats.total", "Total requests"), Modifier.weight(1f))
      // successRate is nullable and null shows a dash. The "%.0f%%" format rounds to a whole
      // number and appends a percent sign, so 97.6 becomes "98%".
      StatCard(
          Icons.Filled.CheckCircle,
          stats.successRate?.let { "%.0f%%".format(Locale.US, it) } ?: "—",
          tOr("android.stats.success", "Success rate"),
          Modifier.weight(1f),
      )
    }
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.spacedBy(10.dp),
        Alignment.Top,
    ) {
      StatCard(Icons.Filled.Storage, ByteFormat.short(stats.bytes), tOr("android.stats.data", "Data transferred"), Modifier.weight(1f))
      // Zero or a negative average shows a dash instead of "0 ms"; 123.4 is rounded to "123 ms".
      StatCard(
          Icons.Filled.Speed,
          if (stats.averageMs > 0) "%.0f ms".format(Locale.US, stats.averageMs) else "—",
          tOr("android.stats.latency", "Avg latency"),
          Modifier.weight(1f),
      )
    }
    // The two list cards fill the full width below the tiles.
    TopDomainsCard(stats)
    RecentErrorsCard(stats)
  }
}

@Composable
private fun TopDomainsCard(stats: TrafficStats) {
  Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text(tOr("android.stats.top_domains", "Top domains"), style = MaterialTheme.typography.titleSmall)
      // An empty list shows a placeholder, so the card never appears with only its title.
      if (stats.topDomains.isEmpty()) {
        Text(tOr("android.stats.no_data", "No data"), color = MaterialTheme.colorScheme.outline)
      } else {
        // Domains appear in the order the stats object supplies them; this code neither sorts nor
        // limits them.
        for (d in stats.topDomains) {
          Row(
              Modifier.fillMaxWidth(),
              Arrangement.SpaceBetween,
              Alignment.Top,
          ) {
            Text(d.host, style = MaterialTheme.typography.bodyMedium)
            // SpaceBetween pushes the count to the right edge, and the monospace font keeps digit
            // widths even from row to row.
            Text(d.count.toString(), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
          }
        }
      }
    }
  }
}

@Composable
private fun RecentErrorsCard(stats: TrafficStats) {
  Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text(tOr("android.stats.recent_errors", "Recent errors"), style = MaterialTheme.typography.titleSmall)
      if (stats.recentErrors.isEmpty()) {
        // An empty error list is shown in the 2xx status colour to mark it as a good state.
        Text(tOr("android.stats.no_errors", "No errors"), color = TrafficPalette.Status2xx)
      } else {
        for (e in stats.recentErrors) {
          Row(
              Modifier.fillMaxWidth(),
              Arrangement.spacedBy(8.dp),
              Alignment.Top,
          ) {
            // A null status shows a dash, and statusColor still receives the null to choose its
            // colour.
            Text(
                e.status?.toString() ?: "—",
                color = TrafficPalette.statusColor(e.status),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The host and displayPath are joined with no separator between them.
            Text(e.host + e.displayPath, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
          }
        }
      }
    }
  }
}

/** One statistics tile: icon, the value in large type and its caption. */
@Composable
private fun StatCard(icon: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
  Card(modifier) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      // The null contentDescription marks the icon as decorative; the caption text carries its
      // meaning.
      Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
      Text(value, style = MaterialTheme.typography.titleLarge)
      Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
    }
  }
}
