/*
 * Draws a one-row capture status strip: a dot whose color and pulse follow the CaptureIndicator, a
 * status label that fills the spare width, and four colored counters. CaptureStatusBar hands the
 * indicator to PulsingDot and each statistic to StatPill. Only the data figure is formatted
 * through ByteFormat.short, while the three counts are shown as plain decimal strings. The only
 * remembered state is the pulse animation inside PulsingDot.
 */
package net.cybetec.devtools.ui.traffic.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import net.cybetec.devtools.ui.traffic.format.ByteFormat

/**
 * Bar showing capture state (pulsing dot + label) and the running
 * statistics.
 */
@Composable
fun CaptureStatusBar(
    indicator: CaptureIndicator,
    statusLabel: String,
    total: Int,
    success: Int,
    failed: Int,
    data: Long,
    modifier: Modifier = Modifier,
    labels: StatPillLabels = StatPillLabels(),
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PulsingDot(indicator)
        Text(
            text = statusLabel,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
        )
        StatPill(labels.total, "$total", Color(0xFF2F81F7))
        StatPill(labels.success, "$success", Color(0xFF3FB950))
        StatPill(labels.failed, "$failed", Color(0xFFF85149))
        // The byte count goes through ByteFormat.short, while the three Int counts above appear
        // unformatted through string templates.
        StatPill(labels.data, ByteFormat.short(data), Color(0xFFA371F7))
    }
}

@Composable
private fun PulsingDot(indicator: CaptureIndicator) {
    val color = when (indicator) {
        CaptureIndicator.CAPTURING -> Color(0xFF3FB950)
        CaptureIndicator.CONNECTING -> Color(0xFFD29922)
        // OFF uses the theme outline color rather than a fixed hex, so it follows the active color
        // scheme.
        CaptureIndicator.OFF -> MaterialTheme.colorScheme.outline
    }
    val transition = rememberInfiniteTransition(label = "capture-pulse")
    // For CAPTURING and CONNECTING, the halo alpha falls from 0.35 to 0 over 1100 ms and then
    // jumps back to 0.35 (Restart). For OFF both ends are 0, so it stays invisible.
    val halo by transition.animateFloat(
        initialValue = if (indicator == CaptureIndicator.OFF) 0f else 0.35f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100),
            repeatMode = RepeatMode.Restart,
        ),
        label = "halo",
    )
    Box(modifier = Modifier.size(18.dp), contentAlignment = Alignment.Center) {
        // Skipping the halo for OFF still leaves the 18 dp outer Box, so the row layout does not
        // shift when the state changes.
        if (indicator != CaptureIndicator.OFF) {
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .alpha(halo)
                    .clip(CircleShape)
                    .background(color),
            )
        }
        // The solid 9 dp core is drawn after the halo so it sits on top, centered by the parent's
        // contentAlignment.
        Box(
            modifier = Modifier.size(9.dp).clip(CircleShape).background(color),
        )
    }
}

@Composable
fun StatPill(label: String, value: String, color: Color) {
    // Lays out a 6 dp colored marker, then the value in labelMedium, then the label in smaller
    // outline-colored text, spaced 4 dp apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(6.dp).clip(CircleShape).background(color),
        )
        Text(text = value, style = MaterialTheme.typography.labelMedium)
        Text(
            text = label,
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
