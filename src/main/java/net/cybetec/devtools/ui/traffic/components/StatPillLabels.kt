package net.cybetec.devtools.ui.traffic.components

/** The captions of the four [CaptureStatusBar] pills; the defaults are the English ones. */
data class StatPillLabels(
    val total: String = "Total",
    val success: String = "OK",
    val failed: String = "Fail",
    val data: String = "Data",
)
