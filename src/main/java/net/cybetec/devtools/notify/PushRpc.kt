package net.cybetec.devtools.notify

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The backend RPCs that keep this device's push token: [function] under `/rest/v1/rpc/`. */
sealed interface PushRpc {
    val function: String
    val deviceUuid: String
    fun args(): JsonObject

    /** Stores [fcmToken] for the device. */
    data class SetToken(
        override val deviceUuid: String,
        val fcmToken: String,
        val env: String,
        val bundleId: String,
    ) : PushRpc {
        override val function get() = "set_push_token"
        override fun args() = buildJsonObject {
            put("p_device_uuid", deviceUuid); put("p_token", fcmToken); put("p_env", env); put("p_bundle_id", bundleId)
        }
    }

    /** Clears the device's token, so it gets no more pushes. */
    data class ClearToken(override val deviceUuid: String) : PushRpc {
        override val function get() = "clear_push_token"
        override fun args() = buildJsonObject { put("p_device_uuid", deviceUuid) }
    }
}
