/*
 * Protocol numbers that IpPacketParser matches when walking IPv6 next-header chains to find the
 * transport header.
 */
package net.cybetec.devtools.capture.ip

/** IP protocol / IPv6 next-header numbers. */
object IpProto {
    const val HOP_BY_HOP = 0
    const val TCP = 6
    const val UDP = 17
    const val ROUTING = 43
    const val FRAGMENT = 44
    const val ICMPV6 = 58
    const val NO_NEXT = 59
    const val DESTINATION_OPTIONS = 60
}
