// Stand-in for the backend's Postgres database: in-memory tables of JSON rows, queried the PostgREST way, with row-level security.
package net.cybetec.devtools.stubs.backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An HTTP error answer (status and JSON body) thrown by any handler. */
internal class HttpError(val status: Int, val body: JsonObject) : Exception(body.toString())

/** PostgREST-shaped error: `{"code","message","details","hint"}`. */
internal fun pgError(status: Int, code: String, message: String, details: String? = null) =
    HttpError(status, buildJsonObject { put("code", code); put("message", message); put("details", details); put("hint", null as String?) })

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

internal fun nowIso(): String = Instant.now().toString()

/** Who is calling: read from the bearer JWT. */
internal sealed interface Principal {
    data object Anon : Principal
    data object Service : Principal
    data class User(val userId: String, val email: String?, val sessionId: String?) : Principal
    data class Device(val uuid: String, val ownerUserId: String) : Principal
}

/** One row change, handed to [Store.onChange] after the write commits. */
internal data class Change(val table: String, val type: String, val old: JsonObject?, val new: JsonObject?)

/** A PostgREST filter such as `col=eq.v`, `col=in.(a,b)`, `col=is.null`, optionally `not.`-negated. */
internal data class Filter(val col: String, val op: String, val value: String, val negate: Boolean = false) {
    /**
     * A negated filter is true whenever the plain test is false, so `not.eq.x` keeps rows whose
     * cell is null or missing. Postgres evaluates NOT on a NULL comparison as NULL and drops those
     * rows.
     */
    fun matches(row: JsonObject): Boolean = negate != test(row[col])

    private fun test(cell: JsonElement?): Boolean {
        val prim = cell as? JsonPrimitive
        val text = prim?.takeUnless { it is JsonNull }?.content
        // In like and ilike patterns, only * and % act as wildcards and `_` is matched literally,
        // whereas Postgres LIKE takes `_` as any single character.
        return when (op) {
            "is" -> when (value.lowercase()) {
                "null" -> text == null
                "true" -> text == "true"
                "false" -> text == "false"
                else -> false
            }
            "eq" -> text != null && text == value
            "neq" -> text != null && text != value
            "gt", "gte", "lt", "lte" -> {
                if (text == null) return false
                val c = compareValues(text, value)
                when (op) { "gt" -> c > 0; "gte" -> c >= 0; "lt" -> c < 0; else -> c <= 0 }
            }
            "like", "ilike" -> text != null && Regex(
                value.split('*', '%').joinToString(".*") { Regex.escape(it) },
                if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet(),
            ).matches(text)
            "in" -> text != null && text in value.removePrefix("(").removeSuffix(")").split(',').map { it.trim().trim('"') }
            "cs" -> cell is JsonArray && value.removePrefix("{").removeSuffix("}").split(',').filter { it.isNotBlank() }
                .all { v -> cell.any { (it as? JsonPrimitive)?.content == v.trim().trim('"') } }
            else -> throw pgError(400, "PGRST100", "unknown operator \"$op\"")
        }
    }

    companion object {
        val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns", "apikey")

        fun parse(params: List<Pair<String, String>>): List<Filter> = params.filter { it.first !in RESERVED }.map { (col, raw) ->
            val negate = raw.startsWith("not.")
            val rest = raw.removePrefix("not.")
            val dot = rest.indexOf('.')
            if (dot < 0) throw pgError(400, "PGRST100", "failed to parse filter ($col=$raw)")
            Filter(col, rest.substring(0, dot), rest.substring(dot + 1), negate)
        }

        /**
         * Values compare as numbers only when both sides parse as doubles, otherwise as plain
         * strings, whereas Postgres orders by the column's declared type.
         */
        fun compareValues(a: String, b: String): Int {
            val x = a.toDoubleOrNull()
            val y = b.toDoubleOrNull()
            return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
        }
    }
}

/** In-memory tables. Every read and write goes through one lock; changes are reported after commit. */
internal class Store {
    private val lock = Any()
    /**
     * Rows are kept as the JSON they were written with, so unlike Postgres nothing here checks
     * column types, NOT NULL constraints or foreign keys.
     */
    private val tables = HashMap<String, MutableList<JsonObject>>()
    @Volatile var onChange: (List<Change>) -> Unit = {}

    /** Unique key columns per table (the primary key); other tables are keyed by `id`. */
    fun keyOf(table: String): List<String> = KEYS[table] ?: listOf("id")

    fun <T> read(block: Reader.() -> T): T = synchronized(lock) { Reader().block() }

    /** Runs [block] on a copy of the tables; commits and reports the changes only if it returns. */
    fun <T> write(block: Writer.() -> T): T {
        val w: Writer
        val result: T
        synchronized(lock) {
            w = Writer()
            result = w.block()
            w.touched.forEach { (t, rows) -> tables[t] = rows }
        }
        if (w.changes.isNotEmpty()) onChange(w.changes)
        return result
    }

    open inner class Reader {
        open fun rows(table: String): List<JsonObject> = tables[table].orEmpty()

        fun ownsDevice(userId: String, uuid: String?): Boolean = uuid != null &&
            rows("devices").any { it.str("uuid").equals(uuid, true) && it.str("owner_user_id") == userId }

        /** Row-level security: may [p] see [row] of [table]? */
        fun visible(p: Principal, table: String, row: JsonObject): Boolean = when (p) {
            Principal.Service -> true
            Principal.Anon -> false
            is Principal.Device -> when {
                table == "devices" -> row.str("uuid").equals(p.uuid, true)
                "device_uuid" in row -> row.str("device_uuid").equals(p.uuid, true)
                "owner_user_id" in row -> row.str("owner_user_id") == p.ownerUserId
                "user_id" in row -> row.str("user_id") == p.ownerUserId
                else -> true
            }
            is Principal.User -> when {
                table == "devices" -> row.str("owner_user_id") == p.userId
                "device_uuid" in row -> ownsDevice(p.userId, row.str("device_uuid"))
                "owner_user_id" in row -> row.str("owner_user_id") == p.userId
                "user_id" in row -> row.str("user_id") == p.userId
                else -> true
            }
        }

        /** Write policy: the row must stay visible; devices are created by pairing and global settings are not device-writable. */
        fun checkWritable(p: Principal, table: String, row: JsonObject, inserting: Boolean) {
            val denied = !visible(p, table, row) ||
                (p !is Principal.Service && table == "devices" && inserting) ||
                (p is Principal.Device && table == "settings_global")
            if (denied) throw pgError(403, "42501", "new row violates row-level security policy for table \"$table\"")
        }

        fun select(p: Principal, table: String, filters: List<Filter>): List<JsonObject> =
            rows(table).filter { r -> visible(p, table, r) && filters.all { it.matches(r) } }

        fun findByKey(table: String, cols: List<String>, row: JsonObject): JsonObject? {
            if (cols.any { row.str(it) == null }) return null
            return rows(table).firstOrNull { r -> cols.all { r.str(it) == row.str(it) } }
        }
    }

    inner class Writer : Reader() {
        val touched = HashMap<String, MutableList<JsonObject>>()
        val changes = mutableListOf<Change>()

        override fun rows(table: String): List<JsonObject> = touched[table] ?: tables[table].orEmpty()
        private fun mutable(table: String) = touched.getOrPut(table) { tables[table].orEmpty().toMutableList() }

        /** Insert (or with [upsertOn] merge into the row sharing those columns); 23505 on a duplicate key. */
        fun insert(p: Principal, table: String, input: List<JsonObject>, upsertOn: List<String>? = null, ignoreDuplicates: Boolean = false): List<JsonObject> {
            val out = mutableListOf<JsonObject>()
            for (raw in input) {
                var row = raw
                if (keyOf(table) == listOf("id") && row["id"] == null) row = JsonObject(row + ("id" to JsonPrimitive(UUID.randomUUID().toString())))
                val conflictCols = upsertOn ?: keyOf(table)
                // With an on_conflict list, a clash on the primary key is also merged as an
                // upsert, whereas Postgres raises 23505 for a unique violation outside the ON
                // CONFLICT target.
                val existing = findByKey(table, conflictCols, row) ?: findByKey(table, keyOf(table), row)
                if (existing != null) {
                    if (upsertOn == null) throw pgError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"",
                        "Key (${keyOf(table).joinToString()})=(${keyOf(table).joinToString { row.str(it).orEmpty() }}) already exists.")
                    if (ignoreDuplicates) continue
                    if (!visible(p, table, existing)) throw pgError(403, "42501", "new row violates row-level security policy (USING expression) for table \"$table\"")
                    out += replace(p, table, existing, JsonObject(existing + row))
                } else {
                    checkWritable(p, table, row, inserting = true)
                    mutable(table) += row
                    changes += Change(table, "INSERT", null, row)
                    out += row
                }
            }
            return out
        }

        fun update(p: Principal, table: String, filters: List<Filter>, patch: JsonObject): List<JsonObject> =
            select(p, table, filters).map { replace(p, table, it, JsonObject(it + patch)) }

        fun delete(p: Principal, table: String, filters: List<Filter>): List<JsonObject> {
            val gone = select(p, table, filters)
            if (gone.isEmpty()) return gone
            mutable(table).removeAll { r -> gone.any { it === r } }
            gone.forEach { changes += Change(table, "DELETE", it, null) }
            return gone
        }

        private fun replace(p: Principal, table: String, old: JsonObject, new: JsonObject): JsonObject {
            checkWritable(p, table, new, inserting = false)
            val clash = findByKey(table, keyOf(table), new)
            if (clash != null && clash !== old) throw pgError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
            val list = mutable(table)
            list[list.indexOfFirst { it === old }] = new
            changes += Change(table, "UPDATE", old, new)
            return new
        }
    }

    companion object {
        val KEYS = mapOf(
            "devices" to listOf("uuid"),
            "device_status" to listOf("device_uuid"),
            "settings_device" to listOf("device_uuid"),
            "push_tokens" to listOf("device_uuid"),
            "traffic_log_entries" to listOf("request_id"),
            "app_builds" to listOf("platform"),
        )
    }
}
