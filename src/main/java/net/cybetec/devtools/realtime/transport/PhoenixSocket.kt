package net.cybetec.devtools.realtime.transport

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.cybetecJson
import net.cybetec.devtools.realtime.wire.PhoenixMessage

/**
 * The Phoenix websocket over OkHttp. Publishes its [state], every decoded [incoming] frame and a
 * [closed] signal each time an opened or opening socket ends (server close or failure).
 */
class PhoenixSocket(
    private val config: RealtimeConfig,
    private val client: OkHttpClient = OkHttpClient(),
    private val logBridge: PhoenixLogBridge = NoopPhoenixLogBridge,
) {
    private val _state = MutableStateFlow(SocketState.CLOSED)
    val state: StateFlow<SocketState> = _state.asStateFlow()

    private val _incoming = MutableSharedFlow<PhoenixMessage>(extraBufferCapacity = 256)
    val incoming: SharedFlow<PhoenixMessage> = _incoming.asSharedFlow()

    private val _closed = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val closed: SharedFlow<Unit> = _closed.asSharedFlow()

    @Volatile private var ws: WebSocket? = null

    /** Opens the socket; does nothing while one is open or opening. */
    @Synchronized
    fun connect() {
        if (_state.value != SocketState.CLOSED) return
        setState(SocketState.CONNECTING)
        ws = client.newWebSocket(Request.Builder().url(config.socketUrl).build(), Listener())
    }

    /** Queues [message]; false when there is no socket to write to. */
    fun send(message: PhoenixMessage): Boolean {
        val text = cybetecJson.encodeToString(PhoenixMessage.serializer(), message)
        val sent = ws?.send(text) == true
        if (sent) logBridge.frameSent(text)
        return sent
    }

    /** Closes the socket normally; this does not signal [closed]. */
    @Synchronized
    fun close() {
        val socket = ws ?: return
        ws = null
        socket.close(NORMAL_CLOSURE, null)
        setState(SocketState.CLOSED)
    }

    private fun setState(state: SocketState, reason: String? = null) {
        _state.value = state
        logBridge.stateChanged(state, reason)
    }

    @Synchronized
    private fun ended(webSocket: WebSocket, reason: String) {
        // Callbacks of a socket already replaced or closed by us are ignored.
        if (webSocket !== ws) return
        ws = null
        setState(SocketState.CLOSED, reason)
        _closed.tryEmit(Unit)
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket === ws) setState(SocketState.OPEN)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            logBridge.frameReceived(text)
            runCatching { cybetecJson.decodeFromString(PhoenixMessage.serializer(), text) }
                .onSuccess { _incoming.tryEmit(it) }
                .onFailure { Diag.w("realtime: undecodable frame: ${it.message}") }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
            ended(webSocket, "closed by server ($code)")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(webSocket, "closed ($code)")

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            ended(webSocket, "failure: ${t.message}")
    }

    private companion object {
        const val NORMAL_CLOSURE = 1000
    }
}
