// Stand-in for the system side of VpnService.Builder (Robolectric has no VPN device): records the configuration, establish() gives a StandInTun.
package net.cybetec.devtools.stubs.android

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record { dnsServers += address }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = record { disallowed += packageName }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder

    @Implementation
    fun setBlocking(blocking: Boolean): VpnService.Builder = builder

    /** Opens a new tunnel; its phone end becomes [StandInVpn.phone]. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (pfd, phone) = StandInTun.open()
        StandInVpn.phone = phone
        return pfd
    }

    private fun record(change: StandInVpn.() -> Unit): VpnService.Builder {
        StandInVpn.change()
        return builder
    }
}

/** What the last VpnService.Builder asked for, and the phone end of the last tunnel. */
object StandInVpn {
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowed = mutableListOf<String>()
    @Volatile var phone: StandInTun? = null

    fun reset() {
        listOf(addresses, routes, dnsServers, disallowed).forEach { it.clear() }
        phone?.close()
        phone = null
    }
}
