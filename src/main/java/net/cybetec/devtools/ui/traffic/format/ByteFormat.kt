/*
 * Values under 1000 print as whole bytes; larger ones are divided by 1000 until below 1000 or at
 * PB, with one decimal, e.g. 4200 gives "4.2 kB".
 */
package net.cybetec.devtools.ui.traffic.format

import java.util.Locale
import kotlin.math.abs

/** Compact byte-size formatter ("9 B", "4.2 kB", "1.3 MB"). Uses SI base 1000. */
object ByteFormat {
    fun short(bytes: Long): String {
        if (bytes < 1000L) return "$bytes B"
        val units = listOf("B", "kB", "MB", "GB", "TB", "PB")
        var value = bytes.toDouble()
        var idx = 0
        while (abs(value) >= 1000.0 && idx < units.lastIndex) {
            value /= 1000.0
            idx++
        }
        return String.format(Locale.US, "%.1f %s", value, units[idx])
    }
}
