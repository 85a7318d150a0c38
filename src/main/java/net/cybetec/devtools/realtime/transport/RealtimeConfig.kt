package net.cybetec.devtools.realtime.transport

import net.cybetec.devtools.data.BackendSettings

/**
 * Settings of the realtime connection. [source] names this client in presence; [accessTokenProvider]
 * is asked for the current device JWT on every join. The socket URL and key come from the backend
 * settings resource.
 */
class RealtimeConfig(
    val source: String,
    val accessTokenProvider: () -> String?,
    val apiKey: String = BackendSettings.anonKey,
    val socketUrl: String = BackendSettings.baseUrl.replaceFirst("http", "ws") +
        "/realtime/v1/websocket?apikey=$apiKey&vsn=1.0.0",
)
