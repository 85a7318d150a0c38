package net.cybetec.devtools.busybro.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spacing, radii, colours and motion constants for the BusyBro UI. */
object BusyBroTheme {
    /** Resting rim alpha — a hairline, not a border. */
    const val HAIRLINE_ALPHA = 0.12f

    /**
     * Spacing steps run 4, 8, 12, 16 dp; spacingTurn (20) sits between Lg and Xl (28).
     */
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 12.dp
    val spacingLg = 16.dp
    /** Vertical rhythm between turns. */
    val spacingTurn = 20.dp
    val spacingXl = 28.dp

    val bubbleRadius = 18.dp
    val composerRadius = 22.dp
    val chipRadius = 12.dp
    val suggestionRadius = 10.dp

    val accent = Color(0xFF0A84FF)
    val onAccent = Color.White
    val errorTint = Color(0xFFFF9500)

    /**
     * Chip and error washes use the same 0.12 alpha as the hairline rim, so all three tints read
     * at one strength.
     */
    const val CHIP_WASH_ALPHA = 0.12f
    const val ERROR_WASH_ALPHA = 0.12f

    /** Markdown body line spacing. */
    const val BODY_LINE_SPACING_SP = 4

    /** Quick transcript/list motion. */
    const val MOTION_QUICK_MS = 160

    /** Standard composer/state/new-message motion. */
    const val MOTION_STANDARD_MS = 220

    /** User bubble width cap. */
    const val USER_BUBBLE_MAX_WIDTH_FRACTION = 0.8f
}
