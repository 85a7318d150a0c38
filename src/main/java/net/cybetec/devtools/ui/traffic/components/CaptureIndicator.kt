package net.cybetec.devtools.ui.traffic.components

/** Capture state shown by the indicator. */
enum class CaptureIndicator { OFF, CONNECTING, CAPTURING }
