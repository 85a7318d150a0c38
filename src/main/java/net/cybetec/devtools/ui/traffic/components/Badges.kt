/*
 * Draws three small traffic indicators: a colored chip for a request method, a color-coded status
 * code, and a security icon. Colors come from TrafficPalette, and each caller's modifier is
 * applied before any size or styling set here.
 */
package net.cybetec.devtools.ui.traffic.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.cybetec.devtools.ui.traffic.format.TrafficPalette

/** A method badge (colored chip). */
@Composable
internal fun MethodBadge(method: String, modifier: Modifier = Modifier) {
    // The palette gets the method exactly as passed, while the chip shows it uppercased.
    val color = TrafficPalette.methodColor(method)
    // Clipping comes before the background so the fill keeps the rounded corners, and padding
    // comes after it so the color covers the padded area.
    Text(
        text = method.uppercase(),
        modifier =
            modifier
                .clip(RoundedCornerShape(4.dp))
                .background(color)
                .padding(horizontal = 6.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
}

/** A status code, color-coded; a dash when there is none. */
@Composable
internal fun StatusBadge(status: Int?, modifier: Modifier = Modifier) {
    // A null status shows a dash, yet statusColor still receives the null to pick its color.
    val text = status?.toString() ?: "—"
    Text(
        text = text,
        modifier = modifier,
        color = TrafficPalette.statusColor(status),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
    )
}

/** A small padlock for secure traffic (unlocked if decrypted), a globe otherwise. */
@Composable
internal fun SecureIcon(secure: Boolean, decrypted: Boolean, modifier: Modifier = Modifier) {
    if (!secure) {
        // Non-secure traffic gets a globe in the theme's outline color, fixed at 14dp.
        Icon(Icons.Filled.Public, "insecure", modifier.size(14.dp), MaterialTheme.colorScheme.outline)
    } else {
        // Both lock variants use TrafficPalette.Secure, so only the icon shape and content
        // description tell decrypted from encrypted.
        Icon(
            if (decrypted) Icons.Filled.LockOpen else Icons.Filled.Lock,
            if (decrypted) "decrypted" else "encrypted",
            modifier.size(14.dp),
            TrafficPalette.Secure,
        )
    }
}
