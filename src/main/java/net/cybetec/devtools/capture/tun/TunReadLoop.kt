package net.cybetec.devtools.capture.tun

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException

/**
 * The reader loop: reads one packet per `read()` from the tun
 * [FileDescriptor] on a dedicated thread and hands a copy to [onPacket].
 * [stop] clears the running flag and interrupts the reader thread.
 */
class TunReadLoop(
    private val fd: FileDescriptor,
    private val onPacket: (ByteArray) -> Unit,
) {
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread(::loop, "bm-tun-read").also { it.start() }
    }

    private fun loop() {
        val input = FileInputStream(fd)
        // Larger than MTU (1500), so each packet arrives whole in one read.
        val buf = ByteArray(32767)
        try {
            while (running) {
                val len = input.read(buf)
                // A read of 0 or -1 ends the loop.
                if (len <= 0) break
                // The buffer is reused on the next read, so the callback gets its own copy of
                // exactly len bytes.
                onPacket(buf.copyOf(len))
            }
        } catch (_: IOException) {
            // fd closed during teardown -- expected.
        } catch (_: InterruptedException) {
            // Reader thread interrupted.
        }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
    }
}
