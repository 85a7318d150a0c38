/*
 * Holds a push action, an optional command and a string data map.
 */
package net.cybetec.devtools.notify

data class PushMessage(
    val action: SilentPushAction,
    val command: String?,
    val data: Map<String, String>,
)
