// Stand-in for Supabase Realtime: the Phoenix websocket (joins, heartbeats, presence, broadcast, postgres_changes) and the HTTP broadcast API.
package net.cybetec.devtools.stubs.backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * Imitates the Supabase Realtime server over an okhttp mock websocket and accepts both vsn 2 array
 * frames and object frames. Where it behaves differently from Supabase, the difference is noted at
 * the lines below.
 */
internal class Realtime(private val b: Backend) {
    private class Spec(val id: Int, val event: String, val table: String, val filter: Filter?)
    private class Join(val topic: String, val joinRef: String?, @Volatile var principal: Principal, val config: JsonObject, val specs: List<Spec>) {
        val presenceKey: String? = (config["presence"] as? JsonObject)?.str("key")?.ifEmpty { null }
        fun flag(group: String, name: String) = ((config[group] as? JsonObject)?.get(name) as? JsonPrimitive)?.booleanOrNull == true
    }
    private inner class Conn(val ws: WebSocket, val arrays: Boolean) {
        val joins = ConcurrentHashMap<String, Join>()
        fun send(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonElement) {
            ws.send(if (arrays) JsonArray(listOf(p(joinRef), p(ref), JsonPrimitive(topic), JsonPrimitive(event), payload)).toString()
            else buildJsonObject { put("join_ref", joinRef); put("ref", ref); put("topic", topic); put("event", event); put("payload", payload) }.toString())
        }
        fun reply(joinRef: String?, ref: String?, topic: String, status: String, response: JsonElement = JsonObject(emptyMap())) =
            send(joinRef, ref, topic, "phx_reply", buildJsonObject { put("status", status); put("response", response) })
    }
    private class Meta(val conn: Any, val meta: JsonObject)

    private val conns = CopyOnWriteArrayList<Conn>()
    private val presence = ConcurrentHashMap<String, ConcurrentHashMap<String, MutableList<Meta>>>()
    private val ids = AtomicInteger()

    fun handle(req: Req): MockResponse = when (req.path) {
        "/realtime/v1/websocket" -> MockResponse().withWebSocketUpgrade(listener(req.param("vsn")?.startsWith("2") == true))
        "/realtime/v1/api/broadcast" -> {
            val p = b.principal(req)
            val messages = (req.json().jsonObject["messages"] as? JsonArray) ?: throw HttpError(400, message("messages is required"))
            for (m in messages.map { it.jsonObject }) {
                val topic = m.str("topic")?.removePrefix("realtime:") ?: throw HttpError(400, message("topic is required"))
                if (!allowed(p, topic, private = true)) throw HttpError(403, message("not allowed to broadcast to $topic"))
                broadcast(topic, m.str("event") ?: "broadcast", m["payload"] as? JsonObject ?: JsonObject(emptyMap()), from = null)
            }
            json(202, JsonObject(emptyMap()))
        }
        else -> throw HttpError(404, message("no realtime route ${req.path}"))
    }

    fun dropAll() = conns.toList().forEach { it.ws.close(1001, "going away"); drop(it) }

    /** Sends a broadcast to every socket joined to [topic] (the sender only when it joined with broadcast.self). */
    fun broadcast(topic: String, event: String, payload: JsonObject, from: Any?) {
        val frame = buildJsonObject { put("type", "broadcast"); put("event", event); put("payload", payload) }
        for (c in conns) {
            val j = c.joins[topic] ?: continue
            if (c === from && !j.flag("broadcast", "self")) continue
            c.send(null, null, topic, "broadcast", frame)
        }
    }

    /** Row changes → `postgres_changes` frames to joins subscribed to that table/event/filter and allowed to see the row; a devices rename → `UPDATE` broadcast. */
    fun onChanges(changes: List<Change>) {
        for (ch in changes) {
            val row = ch.new ?: ch.old ?: continue
            if (ch.table == "devices" && ch.type == "UPDATE" && ch.old?.str("name") != ch.new?.str("name")) {
                broadcast("device:${row.str("uuid")}", "UPDATE", buildJsonObject { put("record", ch.new!!); put("old_record", ch.old!!) }, from = null)
            }
            for (c in conns) for (j in c.joins.values) {
                val hits = j.specs.filter { s ->
                    s.table == ch.table && (s.event == "*" || s.event == ch.type) && (s.filter?.matches(row) ?: true)
                }
                if (hits.isEmpty() || !b.store.read { visible(j.principal, ch.table, row) }) continue
                c.send(null, null, j.topic, "postgres_changes", buildJsonObject {
                    putJsonArray("ids") { hits.forEach { add(JsonPrimitive(it.id)) } }
                    putJsonObject("data") {
                        // The schema is always reported as public, whereas Supabase reports the
                        // row's own schema. Specs match on table name alone, and any schema given
                        // in the join config is ignored.
                        put("schema", "public"); put("table", ch.table); put("type", ch.type); put("commit_timestamp", nowIso())
                        put("record", ch.new ?: JsonObject(emptyMap())); put("old_record", ch.old ?: JsonObject(emptyMap()))
                        put("columns", JsonArray(row.keys.map { k -> buildJsonObject { put("name", k) } })); put("errors", JsonNull)
                    }
                })
            }
        }
    }

    /** May [p] join [topic]? Private device/profile topics only for their device, owner or the service role. */
    private fun allowed(p: Principal, topic: String, private: Boolean): Boolean {
        // Private channels are decided by these fixed topic rules, whereas Supabase checks RLS
        // policies on realtime.messages. Here any private topic other than device: or profile: is
        // open to every principal except Anon.
        if (!private) return true
        val device = topic.removePrefix("device:").takeIf { topic.startsWith("device:") }
        val profile = topic.removePrefix("profile:").takeIf { topic.startsWith("profile:") }
        return when (p) {
            Principal.Service -> true
            Principal.Anon -> false
            is Principal.Device -> (device == null || device.equals(p.uuid, true)) && (profile == null || profile == p.ownerUserId)
            is Principal.User -> (device == null || b.store.read { ownsDevice(p.userId, device) }) && (profile == null || profile == p.userId)
        }
    }

    private fun listener(arrays: Boolean) = object : WebSocketListener() {
        lateinit var conn: Conn
        override fun onOpen(webSocket: WebSocket, response: Response) { conn = Conn(webSocket, arrays); conns += conn }
        override fun onMessage(webSocket: WebSocket, text: String) {
            try { onFrame(conn, text) } catch (e: Exception) { System.err.println("realtime stand-in: bad frame $text: $e") }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(conn) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (this::conn.isInitialized) drop(conn) }
    }

    private fun drop(c: Conn) {
        if (!conns.remove(c)) return
        c.joins.keys.toList().forEach { leave(c, it) }
    }

    private fun onFrame(c: Conn, text: String) {
        val el = Json.parseToJsonElement(text)
        val (joinRef, ref, topic, event, payload) = if (el is JsonArray) listOf(s(el[0]), s(el[1]), s(el[2]), s(el[3]), el[4])
        else el.jsonObject.let { listOf(s(it["join_ref"]), s(it["ref"]), s(it["topic"]), s(it["event"]), it["payload"]) }
        topic as String; event as String
        val body = payload as? JsonObject ?: JsonObject(emptyMap())
        when (event) {
            "heartbeat" -> {
                c.reply(null, ref as String?, topic, "ok")
                // Supabase writes no table rows on a heartbeat. Here each heartbeat upserts
                // device_status as online for every device principal joined on this socket.
                c.joins.values.mapNotNull { it.principal as? Principal.Device }.distinct().forEach { status(it, online = true) }
            }
            "phx_join" -> join(c, joinRef as String?, ref as String?, topic, body)
            "phx_leave" -> {
                c.reply(joinRef as String?, ref as String?, topic, "ok")
                leave(c, topic)
                c.send(joinRef, joinRef, topic, "phx_close", JsonObject(emptyMap()))
            }
            "access_token" -> {
                val p = body.str("access_token")?.let { b.principalOf(it) }
                c.joins[topic]?.let { j -> if (p != null) j.principal = p }
            }
            "presence" -> {
                val j = c.joins[topic] ?: return c.reply(joinRef as String?, ref as String?, topic, "error", reason("not joined"))
                when (body.str("event")) {
                    "track" -> track(c, j, body["payload"] as? JsonObject ?: JsonObject(emptyMap()), ref as String?)
                    "untrack" -> untrack(c, j)
                }
                c.reply(joinRef as String?, ref as String?, topic, "ok")
            }
            "broadcast" -> {
                val j = c.joins[topic] ?: return
                broadcast(topic, body.str("event") ?: return, body["payload"] as? JsonObject ?: JsonObject(emptyMap()), from = c)
                if (j.flag("broadcast", "ack")) c.reply(joinRef as String?, ref as String?, topic, "ok")
            }
            else -> c.reply(joinRef as String?, ref as String?, topic, "error", reason("unknown event $event"))
        }
    }

    private fun join(c: Conn, joinRef: String?, ref: String?, topic: String, body: JsonObject) {
        val config = body["config"] as? JsonObject ?: JsonObject(emptyMap())
        val private = (config["private"] as? JsonPrimitive)?.booleanOrNull == true
        val token = body.str("access_token")
        val p = if (token == null || token == net.cybetec.devtools.data.BackendSettings.anonKey) Principal.Anon else b.principalOf(token)
        if (p == null) return c.reply(joinRef, ref, topic, "error", reason("Invalid JWT: expired, revoked or badly signed"))
        if (!allowed(p, topic, private)) return c.reply(joinRef, ref, topic, "error", reason("Unauthorized: You do not have permissions to read from this Channel topic: $topic"))
        val specs = (config["postgres_changes"] as? JsonArray).orEmpty().map { it.jsonObject }.map { s ->
            val f = s.str("filter")?.let { Filter.parse(listOf(it.substringBefore('=') to it.substringAfter('='))).single() }
            Spec(ids.incrementAndGet(), s.str("event") ?: "*", s.str("table") ?: "", f)
        }
        if (c.joins.containsKey(topic)) leave(c, topic)
        val j = Join(topic, joinRef, p, config, specs)
        c.joins[topic] = j
        c.reply(joinRef, ref, topic, "ok", buildJsonObject {
            putJsonArray("postgres_changes") {
                specs.forEach { s -> add(buildJsonObject { put("id", s.id); put("event", s.event); put("schema", "public"); put("table", s.table); s.filter?.let { put("filter", "${it.col}=${it.op}.${it.value}") } }) }
            }
        })
        if (j.flag("presence", "enabled") || j.presenceKey != null) c.send(joinRef, null, topic, "presence_state", state(topic))
    }

    private fun leave(c: Conn, topic: String) {
        val j = c.joins.remove(topic) ?: return
        untrack(c, j)
    }

    private fun track(c: Conn, j: Join, payload: JsonObject, ref: String?) {
        val key = j.presenceKey ?: "conn-${System.identityHashCode(c)}"
        val meta = JsonObject(payload + ("phx_ref" to JsonPrimitive("ref-${ids.incrementAndGet()}-${ref.orEmpty()}")))
        val list = presence.getOrPut(j.topic) { ConcurrentHashMap() }.getOrPut(key) { CopyOnWriteArrayList() }
        val replaced = list.filter { it.conn === c }
        list.removeAll(replaced.toSet()); list += Meta(c, meta)
        diff(j.topic, joins = mapOf(key to listOf(meta)), leaves = if (replaced.isEmpty()) emptyMap() else mapOf(key to replaced.map { it.meta }))
        (j.principal as? Principal.Device)?.let { status(it, online = true, source = payload.str("source")) }
    }

    private fun untrack(c: Conn, j: Join) {
        val byKey = presence[j.topic] ?: return
        val leaves = mutableMapOf<String, List<JsonObject>>()
        for ((key, list) in byKey) {
            val mine = list.filter { it.conn === c }
            if (mine.isEmpty()) continue
            list.removeAll(mine.toSet()); leaves[key] = mine.map { it.meta }
            if (list.isEmpty()) byKey.remove(key)
        }
        if (leaves.isEmpty()) return
        diff(j.topic, emptyMap(), leaves)
        (j.principal as? Principal.Device)?.let { status(it, online = false) }
    }

    private fun state(topic: String): JsonObject = buildJsonObject {
        presence[topic].orEmpty().forEach { (k, list) -> putJsonObject(k) { put("metas", JsonArray(list.map { it.meta })) } }
    }

    private fun diff(topic: String, joins: Map<String, List<JsonObject>>, leaves: Map<String, List<JsonObject>>) {
        fun part(m: Map<String, List<JsonObject>>) = buildJsonObject { m.forEach { (k, v) -> putJsonObject(k) { put("metas", JsonArray(v)) } } }
        val payload = buildJsonObject { put("joins", part(joins)); put("leaves", part(leaves)) }
        for (c in conns) if (c.joins.containsKey(topic)) c.send(null, null, topic, "presence_diff", payload)
    }

    /** Keeps the device_status row the device list reads (online, last heartbeat, source). */
    private fun status(d: Principal.Device, online: Boolean, source: String? = null) {
        val row = buildJsonObject {
            put("device_uuid", d.uuid.lowercase()); put("online", online); put("last_heartbeat_at", nowIso())
            if (source != null) put("source", source)
        }
        runCatching { b.store.write { insert(Principal.Service, "device_status", listOf(row), upsertOn = listOf("device_uuid")) } }
    }

    private fun reason(text: String) = buildJsonObject { put("reason", text) }
    private fun s(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
    private fun p(v: String?): JsonElement = v?.let { JsonPrimitive(it) } ?: JsonNull
}
