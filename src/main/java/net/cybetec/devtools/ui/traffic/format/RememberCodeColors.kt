/*
 * Chooses one of two fixed CodeColors sets depending on whether the system is in dark theme. The
 * check runs each time this composable is called, so the result follows the current theme.
 */
package net.cybetec.devtools.ui.traffic.format

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Code highlighting colors for the system's light or dark theme. */
@Composable
fun rememberCodeColors(): CodeColors {
    // isSystemInDarkTheme can only be read during composition, which is why this function has to
    // be @Composable.
    val isDark = isSystemInDarkTheme()
    return if (isDark) {
        // In the dark set, key and tag share one color, as do string and attrValue, and
        // punctuation and comment.
        CodeColors(
            plain = Color(0xFFC9D1D9),
            key = Color(0xFF7EE787),
            string = Color(0xFFA5D6FF),
            number = Color(0xFF79C0FF),
            keyword = Color(0xFFFF7B72),
            punctuation = Color(0xFF8B949E),
            tag = Color(0xFF7EE787),
            attrName = Color(0xFFD2A8FF),
            attrValue = Color(0xFFA5D6FF),
            comment = Color(0xFF8B949E),
        )
    } else {
        // The light set keeps the same pairings as the dark set, with darker values.
        CodeColors(
            plain = Color(0xFF24292F),
            key = Color(0xFF116329),
            string = Color(0xFF0A3069),
            number = Color(0xFF0550AE),
            keyword = Color(0xFFCF222E),
            punctuation = Color(0xFF6E7781),
            tag = Color(0xFF116329),
            attrName = Color(0xFF8250DF),
            attrValue = Color(0xFF0A3069),
            comment = Color(0xFF6E7781),
        )
    }
}
