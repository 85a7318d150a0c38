package net.cybetec.devtools.ui.traffic.model

/**
 * Domain with request count.
 */
data class DomainCount(val host: String, val count: Int)
