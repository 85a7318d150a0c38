package net.cybetec.devtools.capture.tcp

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executor

/**
 * The real outbound connection to the origin. Connecting and reading run on [executor]; the caller
 * receives the read data via the `onData` callback of [connect].
 *
 * [protect] is applied to the socket before `connect()`, so the socket never reaches the network unprotected.
 */
class UpstreamConnection(
    private val host: String,
    private val port: Int,
    private val protect: (Socket) -> Unit,
    private val executor: Executor,
    private val connectTimeoutMs: Int = 15_000,
) {
    /**
     * Created up front so close() can close it even before or during connect.
     */
    private val socket = Socket()

    /**
     * Written by close() on another thread and read by the loop on the executor thread.
     */
    @Volatile
    private var closed = false

    /**
     * Protects and connects the socket, then reads on the executor; [onData] receives copies of the read
     * chunks. [onReady] runs once connect() succeeds, [onClosed] at end of stream or after [close], and
     * [onFailed] on an I/O error unless the connection was already closed.
     */
    fun connect(
        onReady: () -> Unit,
        onData: (ByteArray) -> Unit,
        onClosed: () -> Unit,
        onFailed: () -> Unit,
    ) {
        executor.execute {
            try {
                protect(socket)
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                onReady()
                val input = socket.getInputStream()
                val buffer = ByteArray(64 * 1024)
                // Closing the socket makes a blocked read throw an IOException. The flag keeps
                // that from being reported through onFailed.
                while (!closed) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    // The 64 KiB buffer is reused on every read, so each chunk is copied to its
                    // exact length before it is handed on.
                    if (n > 0) onData(buffer.copyOf(n))
                }
                onClosed()
            } catch (_: IOException) {
                if (!closed) onFailed()
            }
        }
    }

    /** Writes and flushes on the calling thread; an I/O error closes the socket and is reported through onFailed. */
    fun write(data: ByteArray) {
        try {
            socket.getOutputStream().apply {
                write(data)
                flush()
            }
        } catch (_: IOException) {
            // The socket alone is closed, not the flag, so the read loop on the executor ends
            // through onFailed.
            runCatching { socket.close() }
        }
    }

    fun close() {
        // Set before the socket closes so the reader already sees it when its read throws.
        closed = true
        runCatching { socket.close() }
    }
}
