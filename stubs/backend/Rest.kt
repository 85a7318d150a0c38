// Stand-in for PostgREST: /rest/v1/<table> reads and writes and the /rest/v1/rpc/<fn> functions the app calls.
package net.cybetec.devtools.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/**
 * Imitates PostgREST table reads and writes over an in-memory store, plus a fixed set of RPC
 * functions written in Kotlin. Where it behaves differently from PostgREST, the difference is
 * noted below.
 */
internal class Rest(private val b: Backend) {
    private val store get() = b.store

    fun handle(req: Req, p: Principal): MockResponse {
        val rest = req.path.removePrefix("/rest/v1/").trim('/')
        if (rest.startsWith("rpc/")) return rpc(rest.removePrefix("rpc/"), req, p)
        if (rest.isEmpty() || '/' in rest) throw pgError(404, "PGRST125", "Invalid path specified in request URL")
        val table = rest
        val prefer = req.prefer()
        val filters = Filter.parse(req.params)
        val written: List<JsonObject> = when (req.method) {
            "GET", "HEAD" -> return rows(req, p, table, store.read { select(p, table, filters) }, 200)
            "POST" -> {
                val input = when (val body = req.json()) {
                    is JsonArray -> body.map { it as? JsonObject ?: throw pgError(400, "PGRST102", "All object keys must match") }
                    is JsonObject -> listOf(body)
                    else -> throw pgError(400, "PGRST102", "Empty or invalid json")
                }
                val resolution = prefer["resolution"]
                val onConflict = req.param("on_conflict")?.split(',')?.map { it.trim() }
                val upsertOn = if (resolution != null) onConflict ?: store.keyOf(table) else null
                store.write { insert(p, table, input, upsertOn, ignoreDuplicates = resolution == "ignore-duplicates") }
            }
            "PATCH" -> {
                val patch = req.json() as? JsonObject ?: throw pgError(400, "PGRST102", "Empty or invalid json")
                store.write { update(p, table, filters, patch) }
            }
            "DELETE" -> store.write { delete(p, table, filters) }
            else -> throw pgError(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
        }
        val status = if (req.method == "POST") 201 else 200
        return if (prefer["return"] == "representation") rows(req, p, table, written, status)
        else MockResponse().setResponseCode(if (req.method == "POST") 201 else 204)
    }

    /** Orders, limits, shapes (select= with embedded tables) and renders [list]. */
    private fun rows(req: Req, p: Principal, table: String, list: List<JsonObject>, status: Int): MockResponse {
        var out = order(list, req.param("order"))
        req.param("offset")?.toIntOrNull()?.let { out = out.drop(it) }
        // Only the offset and limit query parameters page the results. The Range header is ignored
        // and, unlike PostgREST, no Content-Range header is returned.
        req.param("limit")?.toIntOrNull()?.let { out = out.take(it) }
        val shaped = store.read { out.map { shape(p, table, it, req.param("select") ?: "*") } }
        if (req.header("Accept")?.contains("vnd.pgrst.object") == true) {
            if (shaped.size != 1) throw pgError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned", "The result contains ${shaped.size} rows")
            return json(status, shaped[0])
        }
        return json(status, JsonArray(shaped))
    }

    private fun order(list: List<JsonObject>, spec: String?): List<JsonObject> {
        if (spec.isNullOrBlank()) return list
        val comparators = spec.split(',').map { term ->
            val parts = term.trim().split('.')
            val col = parts[0]
            val desc = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
            Comparator<JsonObject> { a, c ->
                val x = a.str(col)
                val y = c.str(col)
                when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> Filter.compareValues(x, y).let { if (desc) -it else it }
                }
            }
        }
        return list.sortedWith(comparators.reduce { acc, c -> acc.then(c) })
    }

    /** Applies a select list such as `uuid,name,device_status(online),settings_device(connection_type)`. */
    private fun Store.Reader.shape(p: Principal, table: String, row: JsonObject, select: String): JsonObject {
        val items = splitTopLevel(select)
        if (items.isEmpty() || items == listOf("*")) return row
        return buildJsonObject {
            for (item in items) {
                val open = item.indexOf('(')
                if (open < 0) {
                    if (item == "*") row.forEach { (k, v) -> put(k, v) }
                    else {
                        val alias = item.substringBefore(':', item)
                        // Columns are looked up by their literal name, so casts (::) and JSON
                        // paths (->) that PostgREST would apply give null or a wrong key here.
                        put(alias, row[item.substringAfter(':')] ?: JsonNull)
                    }
                    continue
                }
                // Any !hint after the relation name, such as !inner, is dropped, so parent rows
                // without children are kept where PostgREST would filter them out.
                val rel = item.substring(0, open).substringAfter(':').substringBefore('!')
                val sub = item.substring(open + 1, item.lastIndexOf(')'))
                put(item.substring(0, open).substringBefore(':'), embed(p, table, row, rel, sub))
            }
        }
    }

    /**
     * Embeds [rel] rows for [row]: a child holding `<singular(table)>_uuid|_id` (an object when that
     * column is the child's key, else an array), or a parent named by the row's `<singular(rel)>_uuid|_id`.
     */
    private fun Store.Reader.embed(p: Principal, table: String, row: JsonObject, rel: String, sub: String): JsonElement {
        // The relation is guessed from <singular>_uuid or _id columns, and the singular form only
        // drops a trailing s. PostgREST instead reads the foreign keys from the schema.
        val parent = table.removeSuffix("s")
        for (key in listOf("uuid", "id")) {
            val fk = "${parent}_$key"
            val id = row.str(key) ?: continue
            val children = rows(rel).filter { it.str(fk).equals(id, true) && visible(p, rel, it) }
            if (children.isEmpty() && rows(rel).none { fk in it } && rows(rel).isNotEmpty()) continue
            return if (store.keyOf(rel) == listOf(fk)) children.firstOrNull()?.let { shape(p, rel, it, sub) } ?: JsonNull
            else JsonArray(children.map { shape(p, rel, it, sub) })
        }
        val child = rel.removeSuffix("s")
        for (key in listOf("uuid", "id")) {
            val id = row.str("${child}_$key") ?: continue
            return rows(rel).firstOrNull { it.str(key).equals(id, true) && visible(p, rel, it) }?.let { shape(p, rel, it, sub) } ?: JsonNull
        }
        return if (store.keyOf(rel).singleOrNull()?.startsWith("${parent}_") == true) JsonNull else JsonArray(emptyList())
    }

    private fun splitTopLevel(s: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        val cur = StringBuilder()
        for (ch in s) {
            when {
                ch == ',' && depth == 0 -> { out += cur.toString().trim(); cur.clear() }
                else -> { if (ch == '(') depth++ else if (ch == ')') depth--; cur.append(ch) }
            }
        }
        if (cur.isNotBlank()) out += cur.toString().trim()
        return out.filter { it.isNotEmpty() }
    }

    // ---- RPCs -------------------------------------------------------------------------------

    private fun rpc(name: String, req: Req, p: Principal): MockResponse {
        // Every function refuses the anonymous role here, whereas PostgREST follows the grants on
        // each function.
        if (p == Principal.Anon) throw pgError(401, "42501", "permission denied for function $name")
        // Arguments come only from a JSON body. PostgREST also accepts them as query parameters on
        // GET.
        val args = (req.bodyText().takeIf { it.isNotBlank() }?.let { req.json() } as? JsonObject) ?: JsonObject(emptyMap())
        val result: JsonElement? = when (name) {
            "effective_settings_for_device" -> effectiveSettings(p, args.arg("target_uuid"))
            "record_block_rule_run" -> recordBlockRuleRun(p, args)
            "device_name_available" -> JsonPrimitive(nameAvailable(p, args.arg("p_name")))
            "delete_device" -> JsonPrimitive(b.deleteDevice(p, args.arg("p_uuid")))
            "set_push_token" -> setPushToken(p, args)
            "clear_push_token" -> clearPushToken(p, args)
            else -> throw pgError(404, "PGRST202", "Could not find the function public.$name in the schema cache")
        }
        return if (result == null) MockResponse().setResponseCode(204) else json(200, result)
    }

    /**
     * A missing argument gives status 400 here. PostgREST answers PGRST202 with 404, because no
     * function matches the arguments.
     */
    private fun JsonObject.arg(key: String): String =
        str(key) ?: throw pgError(400, "PGRST202", "missing argument $key")

    /** The device [uuid] as [p] may act on it: itself, its owner, or the service role. */
    private fun checkDevice(p: Principal, uuid: String) {
        val ok = when (p) {
            Principal.Service -> true
            is Principal.Device -> p.uuid.equals(uuid, true)
            is Principal.User -> store.read { ownsDevice(p.userId, uuid) }
            Principal.Anon -> false
        }
        if (!ok) throw pgError(403, "42501", "permission denied for device $uuid")
    }

    /** Global settings overlaid by the device's row: device keys win, block rules and scripts union by id. */
    private fun effectiveSettings(p: Principal, target: String): JsonElement {
        val uuid = target.lowercase()
        checkDevice(p, uuid)
        return store.read {
            val global = rows("settings_global").firstOrNull()?.get("data") as? JsonObject ?: JsonObject(emptyMap())
            val deviceRow = rows("settings_device").firstOrNull { it.str("device_uuid").equals(uuid, true) }
            val device = deviceRow?.get("data") as? JsonObject ?: JsonObject(emptyMap())
            val merged = LinkedHashMap<String, JsonElement>(global)
            for ((k, v) in device) {
                if (v is JsonNull) continue
                merged[k] = if (k in UNION_BY_ID && global[k] is JsonArray && v is JsonArray) unionById(global[k] as JsonArray, v) else v
            }
            buildJsonObject {
                put("data", JsonObject(merged))
                merged["sslProxyDomains"]?.let { put("ssl_proxy_domains", it) }
                merged["breakpointRequestPatterns"]?.let { put("breakpoint_patterns", it) }
                (deviceRow?.str("connection_type") ?: (merged["connectionType"] as? JsonPrimitive)?.content)?.let { put("connection_type", it) }
            }
        }
    }

    private fun unionById(a: JsonArray, b: JsonArray): JsonArray {
        val byId = LinkedHashMap<String, JsonElement>()
        (a + b).forEach { byId[(it as? JsonObject)?.str("id") ?: it.toString()] = it }
        return JsonArray(byId.values.toList())
    }

    /** Stores the run count of a capped block rule on the device's settings row, disabling it when asked. */
    private fun recordBlockRuleRun(p: Principal, a: JsonObject): JsonElement? {
        val uuid = a.arg("p_device_uuid").lowercase()
        checkDevice(p, uuid)
        val ruleId = a.arg("p_rule_id")
        val runs = a["p_runs"]?.jsonPrimitive?.intOrNull ?: throw pgError(400, "22023", "p_runs must be an integer")
        val disable = a["p_disable"]?.jsonPrimitive?.booleanOrNull == true
        val deviceScope = a.str("p_scope") == "device"
        store.write {
            val row = rows("settings_device").firstOrNull { it.str("device_uuid").equals(uuid, true) }
            val data = LinkedHashMap<String, JsonElement>(row?.get("data") as? JsonObject ?: JsonObject(emptyMap()))
            val counts = LinkedHashMap<String, JsonElement>(data["blockRuleRuns"] as? JsonObject ?: JsonObject(emptyMap()))
            counts[ruleId] = JsonPrimitive(maxOf(runs, counts[ruleId]?.jsonPrimitive?.intOrNull ?: 0))
            data["blockRuleRuns"] = JsonObject(counts)
            if (disable) {
                val rules = data["blockRules"] as? JsonArray
                val own = deviceScope && rules?.any { (it as? JsonObject)?.str("id") == ruleId } == true
                if (own) data["blockRules"] = JsonArray(rules!!.map { r ->
                    if ((r as? JsonObject)?.str("id") == ruleId) JsonObject(r + ("enabled" to JsonPrimitive(false))) else r
                })
                else {
                    val off = (data["blockRuleDisabled"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
                    data["blockRuleDisabled"] = JsonArray((off + ruleId).distinct().map { JsonPrimitive(it) })
                }
            }
            val patch = buildJsonObject { put("device_uuid", uuid); put("data", JsonObject(data)); put("updated_at", nowIso()) }
            insert(Principal.Service, "settings_device", listOf(patch), upsertOn = listOf("device_uuid"))
        }
        return null
    }

    /** True when none of the caller's devices already carries [name] (trimmed, case-insensitive). */
    private fun nameAvailable(p: Principal, name: String): Boolean {
        val owner = when (p) { is Principal.User -> p.userId; is Principal.Device -> p.ownerUserId; else -> null }
        return store.read {
            rows("devices").none { (owner == null || it.str("owner_user_id") == owner) && it.str("name")?.trim().equals(name.trim(), true) }
        }
    }

    private fun setPushToken(p: Principal, a: JsonObject): JsonElement? {
        val uuid = (a.str("p_device_uuid") ?: (p as? Principal.Device)?.uuid ?: throw pgError(400, "PGRST202", "missing argument p_device_uuid")).lowercase()
        checkDevice(p, uuid)
        val row = buildJsonObject {
            put("device_uuid", uuid)
            put("token", a.arg("p_token"))
            put("env", a.str("p_env"))
            put("bundle_id", a.str("p_bundle_id"))
            put("updated_at", nowIso())
        }
        store.write { insert(Principal.Service, "push_tokens", listOf(row), upsertOn = listOf("device_uuid")) }
        return null
    }

    private fun clearPushToken(p: Principal, a: JsonObject): JsonElement? {
        val uuid = (a.str("p_device_uuid") ?: (p as? Principal.Device)?.uuid ?: throw pgError(400, "PGRST202", "missing argument p_device_uuid")).lowercase()
        checkDevice(p, uuid)
        val filters = listOfNotNull(Filter("device_uuid", "eq", uuid), a.str("p_token")?.let { Filter("token", "eq", it) })
        store.write { delete(Principal.Service, "push_tokens", filters) }
        return null
    }

    companion object {
        private val UNION_BY_ID = setOf("blockRules", "scripts")
    }
}
