package net.cybetec.devtools.capture.tun

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException

/** Writes packets back into the tun [FileDescriptor]. */
class TunWriter(fd: FileDescriptor) {
    private val out = FileOutputStream(fd)
    /**
     * Synchronized so packets from different threads are never interleaved. Each call writes one
     * whole packet.
     */
    @Synchronized fun write(packet: ByteArray) {
        try { out.write(packet) } catch (_: IOException) { /* fd closed during teardown */ }
    }
    fun close() = runCatching { out.close() }.let {}
}
