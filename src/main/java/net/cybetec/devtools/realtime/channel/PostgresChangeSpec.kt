package net.cybetec.devtools.realtime.channel

/**
 * `phx_join` 订阅的 `postgres_changes` 条目中间表示：
 * ```
 * {event, schema, table, filter?}
 * ```
 */
internal data class PostgresChangeSpec(
    val event: String = "UPDATE",
    val schema: String = "public",
    val table: String,
    val filter: String? = null,
)
