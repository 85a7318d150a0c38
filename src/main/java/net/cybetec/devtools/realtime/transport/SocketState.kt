package net.cybetec.devtools.realtime.transport

/** Lifecycle of the underlying websocket. */
enum class SocketState { CLOSED, CONNECTING, OPEN }
