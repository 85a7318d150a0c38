// Stand-in for the BusyBro assistant functions: answers are computed from the question, its history, attachments and stored rows, not intelligent.
package net.cybetec.devtools.stubs.backend

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

internal class Assistant(private val b: Backend) {
    private class Card(val id: String, val tool: String, val args: JsonObject, val deviceUuid: String, val title: String, val summary: String, val createdAt: String) {
        var state = "pending"
        var note: String? = null
    }
    private class Thread(val id: String, val userId: String, var title: String, val surface: String, val createdAt: String) {
        var updatedAt = createdAt
        val turns = mutableListOf<JsonObject>()
        val cards = mutableListOf<Card>()
    }
    private class Attachment(val id: String, val userId: String, val filename: String, val mime: String, val kind: String, val bytes: ByteArray, val day: LocalDate)

    private val lock = Any()
    private val threads = LinkedHashMap<String, Thread>()
    private val attachments = LinkedHashMap<String, Attachment>()

    fun handle(req: Req, p: Principal): MockResponse {
        val user = p as? Principal.User ?: throw HttpError(401, Auth.fnError("not_signed_in", "sign in to use BusyBro"))
        val route = req.path.removePrefix("/functions/v1/")
        val threadId = route.removePrefix("busybro-sessions/").takeIf { route.startsWith("busybro-sessions/") }
        return synchronized(lock) {
            when {
                route == "busybro-ask" && req.method == "POST" -> ask(user, req.json().jsonObject)
                route == "busybro-sessions" && req.method == "GET" -> json(200, buildJsonObject {
                    put("sessions", JsonArray(threads.values.filter { it.userId == user.userId }.sortedByDescending { it.updatedAt }.map { summary(it) }))
                    put("folders", JsonArray(emptyList()))
                })
                threadId != null -> {
                    val t = threads[threadId]?.takeIf { it.userId == user.userId } ?: throw HttpError(404, Auth.fnError("not_found", "no such thread"))
                    when (req.method) {
                        "GET" -> json(200, load(t))
                        "PATCH" -> {
                            t.title = req.json().jsonObject.str("title")?.trim()?.ifEmpty { null } ?: throw HttpError(400, Auth.fnError("bad_request", "title is required"))
                            t.updatedAt = nowIso()
                            json(200, buildJsonObject { put("thread_id", t.id); put("title", t.title) })
                        }
                        "DELETE" -> { threads.remove(t.id); MockResponse().setResponseCode(204) }
                        else -> throw HttpError(405, message("method not allowed"))
                    }
                }
                route == "busybro-action-result" && req.method == "POST" -> actionResult(user, req.json().jsonObject)
                route == "busybro-attachments" && req.method == "POST" -> upload(user, req)
                else -> throw HttpError(404, message("no assistant route ${req.method} ${req.path}"))
            }
        }
    }

    // ---- ask ---------------------------------------------------------------------------------

    private fun ask(user: Principal.User, body: JsonObject): MockResponse {
        val question = body.str("question")?.trim().orEmpty()
        val history = (body["history"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val device = body.str("device_uuid")?.lowercase()
        val persist = (body["persist"] as? JsonPrimitive)?.booleanOrNull ?: true
        val refs = (body["attachments"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.str("id") }
        val files = refs.map { id -> attachments[id]?.takeIf { it.userId == user.userId } ?: throw HttpError(400, buildJsonObject { put("code", "unknown_attachment"); put("id", id) }) }
        var thread = body.str("thread_id")?.let { id -> threads[id]?.takeIf { it.userId == user.userId } ?: throw HttpError(404, Auth.fnError("not_found", "no such thread")) }
        if (thread == null && persist && question.isNotEmpty()) {
            thread = Thread(UUID.randomUUID().toString(), user.userId, question.take(60), body.str("surface") ?: "android", nowIso()).also { threads[it.id] = it }
        }

        val sse = StringBuilder()
        fun event(name: String, data: JsonObject) { sse.append("event: ").append(name).append("\ndata: ").append(data).append("\n\n") }
        if (question.isEmpty()) {
            event("error", message("The question is empty."))
            return stream(sse)
        }
        val q = question.lowercase()
        val tools = mutableListOf("Reading the conversation")
        val lines = mutableListOf<String>()
        val action = actionFor(q, device)

        if ("device" in q) {
            tools += "Looking at your devices"
            val devices = b.store.read { select(user, "devices", emptyList()).map { d -> d to rows("device_status").firstOrNull { it.str("device_uuid") == d.str("uuid") } } }
            lines += if (devices.isEmpty()) "You have no paired devices." else "You have ${devices.size} paired device(s): " +
                devices.joinToString { (d, s) -> "**${d.str("name")}** (${if (s?.str("online") == "true") "online" else "offline"})" } + "."
        }
        if ("traffic" in q || "request" in q || "captur" in q) {
            tools += "Searching captured traffic"
            val entries = b.store.read { rows("traffic_log_entries").filter { visible(user, "traffic_log_entries", it) && (device == null || it.str("device_uuid") == device) } }
            val hosts = entries.mapNotNull { (it["payload"] as? JsonObject)?.str("host") }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3)
            lines += "I found ${entries.size} captured request(s)" + (if (hosts.isEmpty()) "." else ", mostly to " + hosts.joinToString { "`${it.key}` (${it.value})" } + ".")
        }
        if (files.isNotEmpty()) {
            tools += "Reading ${files.size} attachment(s)"
            files.forEach { lines += "- ${describe(it)}" }
        }
        if (action != null) lines += "I've asked your device to confirm: **${action.title}**"

        val earlier = history.filter { it.str("role") == "user" }.mapNotNull { it.str("content") }
        val intro = "You asked: *${question}*" + when {
            history.isEmpty() -> " (first turn of this chat"
            else -> " (${history.size} earlier turn(s)"
        } + (if (files.isEmpty()) ")." else ", ${files.size} attachment(s): ${files.joinToString { it.kind }}).")
        val outro = earlier.lastOrNull()?.let { "Earlier you asked: \"$it\"." }
            ?: if (lines.isEmpty()) "I can look at your **devices**, your **captured traffic**, or turn the **VPN** on or off." else null
        val answer = (listOf(intro) + lines + listOfNotNull(outro)).joinToString("\n\n")

        tools.forEach { event("tool", buildJsonObject { put("label", it) }) }
        val words = answer.split(" ")
        val per = (words.size + 4) / 5
        val deltas = words.chunked(per.coerceAtLeast(1)).mapIndexed { i, w -> (if (i == 0) "" else " ") + w.joinToString(" ") }
        if (q == "please fail") {
            event("text", buildJsonObject { put("delta", deltas.first()) })
            event("error", message("The assistant failed while answering (asked to fail)."))
            return stream(sse)
        }
        deltas.forEach { event("text", buildJsonObject { put("delta", it) }) }
        event("context", buildJsonObject {
            put("suggestedPrompts", JsonArray(prompts(q).map { JsonPrimitive(it) }))
            put("composerPlaceholder", "Ask a follow-up")
            put("toolsUsedLabel", "Used {n} {noun}")
            put("toolsUsedLayout", "pill")
        })
        if (action != null) {
            thread?.cards?.add(action)
            event("client_action", buildJsonObject {
                put("action_id", action.id); put("tool", action.tool); put("device_uuid", action.deviceUuid); put("args", action.args)
                put("summary", action.summary); put("tier", "clientExecuted"); put("kind", "riskyIntent"); put("requires_confirm", true)
                put("title", action.title); putJsonArray("details") { add(buildJsonObject { put("label", "Device"); put("value", action.deviceUuid) }) }
                put("destructive", false)
            })
        }
        if (thread != null && persist) {
            thread.turns += buildJsonObject {
                put("role", "user"); put("text", question)
                put("attachments", JsonArray(files.map { buildJsonObject { put("id", it.id); put("kind", it.kind) } }))
            }
            thread.turns += buildJsonObject { put("role", "assistant"); put("text", answer); put("widgets", JsonArray(emptyList())) }
            thread.updatedAt = nowIso()
        }
        event("done", buildJsonObject { put("answer", answer); put("thread_id", thread?.id) })
        return stream(sse)
    }

    /** The device action a question asks for, addressed to the asking device. */
    private fun actionFor(q: String, device: String?): Card? {
        device ?: return null
        val words = q.split(Regex("[^a-z]+")).toSet()
        val (tool, args, title) = when {
            "vpn" in words && words.any { it in setOf("off", "stop", "disable") } -> Triple("vpn_off_device", JsonObject(emptyMap()), "Turn the VPN off")
            "vpn" in words && words.any { it in setOf("on", "start", "enable") } -> Triple("vpn_on_device", JsonObject(emptyMap()), "Turn the VPN on")
            "open" in words && words.any { it in setOf("settings", "cert", "pac") } -> {
                val sheet = listOf("settings", "cert", "pac").first { it in words }
                Triple("open_sheet_device", buildJsonObject { put("sheet", sheet); put("open", true) }, "Open $sheet")
            }
            "connection" in words && words.any { it in setOf("vpn", "pac") } -> {
                val type = if ("pac" in words) "pac" else "vpn"
                Triple("set_device_connection_type", buildJsonObject { put("type", type) }, "Set the connection type to $type")
            }
            else -> return null
        }
        return Card(UUID.randomUUID().toString(), tool, args, device, "$title?", title, nowIso())
    }

    private fun prompts(q: String): List<String> = listOfNotNull(
        "Which of my devices are online?".takeIf { "device" !in q },
        "What did this device capture recently?".takeIf { "traffic" !in q && "captur" !in q },
        if ("vpn" in q && " on" in q) "Turn the VPN off" else "Turn the VPN on",
        "Open settings".takeIf { "settings" !in q },
    ).take(3)

    private fun describe(a: Attachment): String {
        val extra = when {
            a.mime == "image/png" && a.bytes.size >= 24 -> {
                fun int(o: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (a.bytes[o + i].toInt() and 0xFF) }
                ", ${int(16)}×${int(20)} px"
            }
            a.mime == "application/pdf" -> ", ${Regex("/Type\\s*/Page[^s]").findAll(String(a.bytes, Charsets.ISO_8859_1)).count()} page(s)"
            else -> ""
        }
        return "`${a.filename}`: ${a.kind} (${a.mime}, ${a.bytes.size} bytes$extra)"
    }

    /** The SSE body, sent in small chunks spaced in time so the client sees a stream. */
    private fun stream(sse: StringBuilder): MockResponse = MockResponse()
        .setHeader("Content-Type", "text/event-stream")
        .setHeader("Cache-Control", "no-cache")
        .setChunkedBody(sse.toString(), 96)
        .throttleBody(96, 30, TimeUnit.MILLISECONDS)

    // ---- sessions and cards ------------------------------------------------------------------

    private fun summary(t: Thread) = buildJsonObject {
        put("thread_id", t.id); put("title", t.title); put("updated_at", t.updatedAt); put("last_active_at", t.updatedAt)
        put("turns", t.turns.size); put("client_surface", t.surface); put("surface", t.surface); put("folder_id", null as String?)
        put("created_at", t.createdAt)
    }

    private fun load(t: Thread) = buildJsonObject {
        put("thread_id", t.id); put("title", t.title); put("turns", JsonArray(t.turns))
        put("cards", JsonArray(t.cards.map { c ->
            buildJsonObject {
                put("action_id", c.id); put("tool", c.tool); put("kind", "riskyIntent"); put("state", c.state); put("title", c.title)
                putJsonArray("details") { add(buildJsonObject { put("label", "Device"); put("value", c.deviceUuid) }) }
                put("destructive", false); put("summary", c.summary); put("outcome_note", c.note); put("created_at", c.createdAt)
            }
        }))
    }

    private fun actionResult(user: Principal.User, body: JsonObject): MockResponse {
        val id = body.str("action_id") ?: throw HttpError(400, Auth.fnError("bad_request", "action_id is required"))
        val card = threads.values.filter { it.userId == user.userId }.flatMap { it.cards }.firstOrNull { it.id == id }
            ?: throw HttpError(404, Auth.fnError("not_found", "no such action"))
        if (card.state != "pending") throw HttpError(409, buildJsonObject { put("error", "already_decided"); put("state", card.state) })
        var connectionType: String? = null
        when (body.str("decision")) {
            "accept" -> {
                if (card.tool == "set_device_connection_type") {
                    connectionType = card.args.str("type")
                    b.store.write { insert(user, "settings_device", listOf(buildJsonObject { put("device_uuid", card.deviceUuid); put("connection_type", connectionType) }), upsertOn = listOf("device_uuid")) }
                }
                // The VPN actions reach the phone as its realtime command on its own topic.
                if (card.tool == "vpn_on_device" || card.tool == "vpn_off_device") {
                    b.realtime.broadcast("device:${card.deviceUuid}", if (card.tool == "vpn_on_device") "vpn-on" else "vpn-off", JsonObject(emptyMap()), from = null)
                }
                card.state = "applied"
            }
            "reject" -> { card.state = "rejected"; card.note = "Okay, I left that alone." }
            else -> throw HttpError(400, Auth.fnError("bad_request", "decision must be accept or reject"))
        }
        return json(200, buildJsonObject {
            put("action_id", card.id); put("state", card.state); put("action", card.tool); put("note", card.note); put("connection_type", connectionType)
        })
    }

    // ---- attachments -------------------------------------------------------------------------

    private fun upload(user: Principal.User, req: Req): MockResponse {
        fun refuse(status: Int, code: String): Nothing = throw HttpError(status, buildJsonObject { put("code", code) })
        val global = b.store.read { rows("settings_global").firstOrNull()?.get("data") as? JsonObject }
        if ((global?.get("busybroAttachmentsEnabled") as? JsonPrimitive)?.booleanOrNull == false) refuse(422, "attachments_disabled")
        val mime = req.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        val kind = when (mime) { "image/png", "image/jpeg", "image/webp", "image/gif" -> "image"; "application/pdf" -> "document"; else -> refuse(422, "mime_not_allowed") }
        val bytes = req.bytes
        if (bytes.isEmpty()) refuse(422, "empty_file")
        if (bytes.size > (if (kind == "image") 5L else 20L) * 1024 * 1024) refuse(413, "too_large")
        if (String(bytes, Charsets.ISO_8859_1).contains("EICAR-STANDARD-ANTIVIRUS-TEST-FILE")) refuse(422, "quarantined")
        val today = LocalDate.now(ZoneOffset.UTC)
        if (attachments.values.count { it.userId == user.userId && it.day == today } >= DAILY_QUOTA) refuse(429, "daily_quota_reached")
        val a = Attachment(UUID.randomUUID().toString(), user.userId, req.param("filename") ?: "attachment", mime, kind, bytes, today)
        attachments[a.id] = a
        return json(200, buildJsonObject { put("id", a.id); put("kind", a.kind); put("mime", a.mime); put("size", bytes.size); put("filename", a.filename) })
    }

    companion object {
        const val DAILY_QUOTA = 20
    }
}
