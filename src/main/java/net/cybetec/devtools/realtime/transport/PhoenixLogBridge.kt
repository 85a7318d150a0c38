package net.cybetec.devtools.realtime.transport

/** Receives the socket's raw frames and state changes, e.g. for a debug log. */
interface PhoenixLogBridge {
    fun frameSent(text: String) {}
    fun frameReceived(text: String) {}
    fun stateChanged(state: SocketState, reason: String? = null) {}
}

/** Default bridge: logs nothing. */
object NoopPhoenixLogBridge : PhoenixLogBridge
