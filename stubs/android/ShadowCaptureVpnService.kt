// Stand-in for VpnService.protect on every socket type (Robolectric's own covers java.net.Socket only): a no-op here, where no tunnel routes this process's sockets.
package net.cybetec.devtools.stubs.android

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowCaptureVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    protected fun protect(fd: Int): Boolean = true
}
