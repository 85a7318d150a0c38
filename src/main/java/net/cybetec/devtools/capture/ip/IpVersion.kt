package net.cybetec.devtools.capture.ip

/** IP version detected from the first byte of a packet. */
enum class IpVersion { V4, V6 }
