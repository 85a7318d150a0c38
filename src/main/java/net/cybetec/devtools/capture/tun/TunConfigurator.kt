package net.cybetec.devtools.capture.tun

import android.content.pm.PackageManager
import android.net.VpnService
import net.cybetec.devtools.core.settings.AppSettings

/**
 * Builds the [VpnService.Builder] configuration from the settings snapshot:
 * addresses, routes, DNS, MTU and the unconditional self-exclusion guard.
 *
 * IPv6 is accepted as a settings field only; this build is IPv4-only:
 * [configure] never adds the IPv6 address even when the toggle is on, while
 * [IPV6_FORWARDING_READY] is false.
 */
object TunConfigurator {

    const val TUN_ADDRESS = "198.18.0.2"     // RFC 2544 benchmark range
    const val TUN_PREFIX = 24
    const val IPV6_ADDRESS = "fd00:6273:6d76:1::2"   // reserved; NOT added while IPv6 is unforwarded
    const val IPV6_PREFIX = 64
    const val MTU = 1500
    const val SESSION_NAME = "Cybetec DevTools"

    /** Whether the IPv6 address and route may be advertised; off in this build. */
    const val IPV6_FORWARDING_READY = false

    /** Public DNS used only when the user has supplied none. */
    val FALLBACK_DNS = listOf("8.8.8.8", "1.1.1.1")

    /** Settings DNS, else the public fallback. */
    fun effectiveDnsServers(settings: AppSettings): List<String> =
        settings.dnsServers.map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { FALLBACK_DNS }

    fun configure(builder: VpnService.Builder, settings: AppSettings, ownPackage: String): VpnService.Builder {
        builder.addAddress(TUN_ADDRESS, TUN_PREFIX)
        // The default route sends all IPv4 traffic into the tun.
        builder.addRoute("0.0.0.0", 0)
        effectiveDnsServers(settings).forEach(builder::addDnsServer)
        builder.setMtu(MTU)
        builder.setSession(SESSION_NAME)
        // Blocking mode makes tun reads wait for a packet. TunReadLoop stops on a read of 0 or
        // less.
        builder.setBlocking(true)
        if (settings.ipv6CaptureEnabled && IPV6_FORWARDING_READY) {
            // Never reached while IPV6_FORWARDING_READY is false.
            builder.addAddress(IPV6_ADDRESS, IPV6_PREFIX)
            builder.addRoute("::", 0)
        }
        // Always keep our own egress off the tun.
        try {
            // Excluding our own package keeps the app's own connections out of the tun, so they
            // cannot loop back into the capture.
            builder.addDisallowedApplication(ownPackage)
        } catch (_: PackageManager.NameNotFoundException) {
            // Should never happen for our own package.
        }
        return builder
    }
}
