/*
 * Draws a compact status log under a divider and a "Status" heading. The caller supplies the
 * lines, and each one is shown in small monospace text. Rows are spaced 4 dp apart.
 */
package net.cybetec.devtools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Компактный лог статуса. [lines] приходят из вызывающего экрана;
 * компонент только рендерит и ничего не показывает при пустом списке.
 */
@Composable
public fun StatusLog(
    lines: List<String>,
    modifier: Modifier = Modifier,
) {
    // With an empty list the early return also skips the divider and heading, so the log takes no
    // space at all.
    if (lines.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The divider's own 8 dp vertical padding adds to the Column's 4 dp spacing.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("Status", style = MaterialTheme.typography.labelLarge)
        // Each entry becomes one Text, in list order.
        lines.forEach { line ->
            Text(
                text = line,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
