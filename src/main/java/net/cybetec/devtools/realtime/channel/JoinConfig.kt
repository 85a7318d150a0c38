/*
 * Builds the JSON payload for a Phoenix `phx_join` frame from the channel's settings. The private
 * flag, presence settings and each PostgresChangeSpec go inside a nested `config` object. An
 * optional access token is added at the top level.
 */
package net.cybetec.devtools.realtime.channel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * `phx_join` 的 payload.config：
 *
 * ```
 * {"config":{"private":true,
 *            "broadcast":{"ack":false,"self":false},
 *            "presence":{"key":"UUID","enabled":true},
 *            "postgres_changes":[{"event":"UPDATE","schema":"public","table":"...","filter":"..."}]},
 *  "access_token":"JWT"}
 * ```
 *
 * [buildPayload] 在传入 [accessToken] 时顶层带上 `access_token`。
 */
internal data class JoinConfig(
    val isPrivate: Boolean = true,
    val presenceKey: String? = null,
    val presenceEnabled: Boolean = false,
    val postgresChanges: List<PostgresChangeSpec> = emptyList(),
) {
    fun buildPayload(accessToken: String?): JsonObject = buildJsonObject {
        put(
            "config",
            buildJsonObject {
                put("private", isPrivate)
                put(
                    "broadcast",
                    buildJsonObject {
                        // ack and self are always false; no field of this class changes them.
                        put("ack", false)
                        put("self", false)
                    },
                )
                put(
                    "presence",
                    buildJsonObject {
                        // A null presenceKey still writes the key field, so `presence` always
                        // carries both key and enabled.
                        put("key", presenceKey ?: "")
                        put("enabled", presenceEnabled)
                    },
                )
                // The array is always written, so an empty list sends `"postgres_changes":[]`.
                putJsonArray("postgres_changes") {
                    postgresChanges.forEach { spec ->
                        add(
                            buildJsonObject {
                                put("event", spec.event)
                                put("schema", spec.schema)
                                put("table", spec.table)
                                // filter is left out when null, e.g. a settings_global spec yields
                                // only event, schema and table.
                                spec.filter?.let { put("filter", it) }
                            },
                        )
                    }
                }
            },
        )
        // access_token sits beside config, not inside it, and is omitted when null.
        accessToken?.let { put("access_token", it) }
    }
}
