/*
 * Holds fixed size, time and count limits as compile-time constants; for example stackBytes is 512
 * * 1024 = 524,288.
 */
package net.cybetec.devtools.control.script

object ScriptLimits {
    const val memoryGrowthCapBytes = 12L * 1024 * 1024
    const val heapBytes = 16 * 1024 * 1024
    const val stackBytes = 512 * 1024
    const val hookTimeLimitMs = 50L
    const val logMaxLines = 16
    const val logMaxLineChars = 512
    const val logMaxBytes = 2048
    const val scriptInputBodyCap = 1_048_576
    const val returnBodyCap = 1_048_576
    const val passiveBodyCap = 262_144
}
