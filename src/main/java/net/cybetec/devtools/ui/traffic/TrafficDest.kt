package net.cybetec.devtools.ui.traffic

/** Sealed navigation destinations within the traffic screen. */
internal sealed interface TrafficDest {
    data object Feed : TrafficDest
    /**
     * Detail carries only the entry id as a String, not the entry itself.
     */
    data class Detail(val id: String) : TrafficDest
    data object Stats : TrafficDest
}
