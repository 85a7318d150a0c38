// Stand-in for the phone's VPN tun device: a SEQPACKET socket pair (made through JNA) whose one end is the tunnel fd, the other the phone's apps.
package net.cybetec.devtools.stubs.android

import android.os.ParcelFileDescriptor
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The libc calls the stand-in tunnel needs. */
private interface LibC : Library {
    fun socketpair(domain: Int, type: Int, protocol: Int, sv: IntArray): Int
    fun dup2(oldFd: Int, newFd: Int): Int
    fun close(fd: Int): Int
    fun shutdown(fd: Int, how: Int): Int
    fun read(fd: Int, buf: ByteArray, count: Long): Long
    fun write(fd: Int, buf: ByteArray, count: Long): Long
}

/**
 * One tunnel: [open] gives the engine's end as a [ParcelFileDescriptor]; [send] and [receive] carry whole IP
 * packets on the phone's end, as the apps behind the VPN would.
 */
class StandInTun private constructor(private val phoneFd: Int) {
    private val received = LinkedBlockingQueue<ByteArray>()
    @Volatile private var closed = false

    init {
        Thread({
            val buf = ByteArray(65536)
            while (!closed) {
                val n = libc.read(phoneFd, buf, buf.size.toLong())
                if (n <= 0) break
                received.put(buf.copyOf(n.toInt()))
            }
        }, "stand-in-tun").apply { isDaemon = true }.start()
    }

    fun send(packet: ByteArray) {
        check(libc.write(phoneFd, packet, packet.size.toLong()) == packet.size.toLong()) { "tun write failed" }
    }

    /** The next packet the engine wrote, or null after [timeoutMs]. */
    fun receive(timeoutMs: Long = 5000): ByteArray? = received.poll(timeoutMs, TimeUnit.MILLISECONDS)

    fun close() {
        closed = true
        libc.shutdown(phoneFd, 2)
        libc.close(phoneFd)
    }

    companion object {
        private val libc: LibC by lazy { Native.load("c", LibC::class.java) }
        private const val AF_UNIX = 1
        private const val SOCK_SEQPACKET = 5

        /**
         * Makes the pair and returns the engine's end. The descriptor is opened on a scratch file (the way
         * Robolectric opens one) and then replaced by the socket with dup2, so reads and writes on it reach the pair.
         */
        fun open(): Pair<ParcelFileDescriptor, StandInTun> {
            val sv = IntArray(2)
            check(libc.socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) == 0) { "socketpair failed" }
            val scratch = File.createTempFile("tun", ".fd")
            val pfd = ParcelFileDescriptor.open(scratch, ParcelFileDescriptor.MODE_READ_WRITE)
            val target = File("/proc/self/fd").listFiles()!!.first {
                runCatching { Files.readSymbolicLink(it.toPath()).toString() == scratch.absolutePath }.getOrDefault(false)
            }.name.toInt()
            check(libc.dup2(sv[0], target) == target) { "dup2 failed" }
            libc.close(sv[0])
            scratch.delete()
            return pfd to StandInTun(sv[1])
        }
    }
}
