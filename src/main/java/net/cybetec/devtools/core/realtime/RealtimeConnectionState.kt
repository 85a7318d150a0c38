/*
 * Enumerates four states a realtime connection can be in.
 */
package net.cybetec.devtools.core.realtime

/**
 * 실시간 연결 상태.
 */
enum class RealtimeConnectionState {
    DISCONNECTED,

    CONNECTING,

    CONNECTED,

    DEGRADED,
}
