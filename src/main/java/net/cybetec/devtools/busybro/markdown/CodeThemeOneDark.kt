package net.cybetec.devtools.busybro.markdown

import androidx.compose.ui.graphics.Color

/**
 * One Dark palette for code blocks.
 */
object CodeThemeOneDark {
    val surface = Color(0xFF282C34)        // code block background
    val plain = Color(0xFFABB2BF)          // default code foreground
    /**
     * Chrome colors frame the code block; surface and plain color its contents.
     */
    val chromeFg = Color(0xFF9DA5B4)       // chrome foreground
    val chromeBg = Color(0xFF21252B)       // chrome background, slightly darker than code
}
