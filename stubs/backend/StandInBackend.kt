// Stand-in for the app's Supabase-shaped backend: one local server (okhttp MockWebServer) at BackendSettings.baseUrl.
package net.cybetec.devtools.stubs.backend

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import net.cybetec.devtools.data.BackendSettings
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Entry points of the stand-in backend. Tests call [ensureStarted] (one server per JVM; later
 * calls are no-ops) and may seed or inspect rows through [rows], [upsert] and the other helpers.
 * Robolectric sandboxes load their own copy of this object, so every copy talks to the one
 * running server through a bridge kept in the system properties (only java.* types cross).
 */
object StandInBackend {
    private const val BRIDGE = "net.cybetec.devtools.stubs.backend.bridge"

    const val DEMO_EMAIL = "demo@devtools.test"
    const val DEMO_PASSWORD = "devtools-demo"
    const val OTHER_EMAIL = "other@devtools.test"
    const val OTHER_PASSWORD = "devtools-other"

    /** Starts the server on the port of [BackendSettings.baseUrl] unless it already runs in this JVM. */
    @JvmStatic
    fun ensureStarted() { bridge() }

    /** A service-role bearer (all rows, all topics) valid for this server's lifetime. */
    fun serviceToken(): String = call("serviceToken") as String

    /** A copy of [table]'s rows. */
    fun rows(table: String): List<JsonObject> = Json.parseToJsonElement(call("rows", table) as String).jsonArray.map { it.jsonObject }

    /** Inserts or merges (by the table's key) [row] as the service role, with realtime notifications. */
    fun upsert(table: String, row: JsonObject) { call("upsert", table, row.toString()) }

    /** Sends a realtime broadcast, as the dashboard would (e.g. `vpn-on` to `device:<uuid>`). */
    fun broadcast(topic: String, event: String, payload: JsonObject = JsonObject(emptyMap())) { call("broadcast", topic, event, payload.toString()) }

    /** Pairs [deviceUuid] to the user with [email] as the device-pair function does; returns the device JWT. */
    fun pairDevice(deviceUuid: String, name: String = "Test device", email: String = DEMO_EMAIL): String =
        call("pairDevice", deviceUuid, name, email) as String

    /** Closes every server-side realtime socket (code 1001), as a restarting server would. */
    fun dropRealtimeSockets() { call("drop") }

    /**
     * Makes the next [count] requests whose path starts with [pathPrefix] fail with [status] and
     * [body] (e.g. 500, or 400 `{"code":"22P02"}`) before they reach any table.
     */
    fun failNext(pathPrefix: String, count: Int, status: Int, body: String = "{}") { call("failNext", pathPrefix, count, status, body) }

    private fun call(vararg args: Any?): Any? = bridge().apply(args.toList())

    @Suppress("UNCHECKED_CAST")
    private fun bridge(): java.util.function.Function<List<Any?>, Any?> = synchronized(System.getProperties()) {
        System.getProperties()[BRIDGE] as? java.util.function.Function<List<Any?>, Any?>
            ?: Bridge(Backend(dataDir()).also { it.start() }).also { System.getProperties()[BRIDGE] = it }
    }

    private fun dataDir(): File = File(System.getProperty("standin.backend.dir") ?: "stubs/backend")

    /** Runs the stand-in on its own until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        println("stand-in backend listening at ${BackendSettings.baseUrl}")
        println("anon key: ${BackendSettings.anonKey}")
        println("service token: ${serviceToken()}")
        Thread.currentThread().join()
    }
}

/** Commands from any copy of [StandInBackend] to the running server. */
private class Bridge(private val b: Backend) : java.util.function.Function<List<Any?>, Any?> {
    override fun apply(a: List<Any?>): Any? {
        fun obj(i: Int) = Json.parseToJsonElement(a[i] as String).jsonObject
        when (a[0]) {
            "serviceToken" -> return b.serviceToken
            "rows" -> return JsonArray(b.store.read { rows(a[1] as String).toList() }).toString()
            "upsert" -> { val t = a[1] as String; b.store.write { insert(Principal.Service, t, listOf(obj(2)), upsertOn = b.store.keyOf(t)) } }
            "broadcast" -> b.realtime.broadcast(a[1] as String, a[2] as String, obj(3), from = null)
            "pairDevice" -> return b.auth.pairDevice(b.auth.userId(a[3] as String), a[1] as String, buildJsonObject { put("name", a[2] as String) }).str("token")
            "drop" -> b.realtime.dropAll()
            "failNext" -> b.failNext(a[1] as String, a[2] as Int, a[3] as Int, a[4] as String)
            else -> error("unknown stand-in command ${a[0]}")
        }
        return null
    }
}

/** The server and its parts. */
internal class Backend(val dir: File) {
    val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val jwt = Jwt(secret)
    val store = Store()
    val auth = Auth(this)
    val rest = Rest(this)
    val realtime = Realtime(this)
    val assistant = Assistant(this)
    val files = Files(this)
    val serviceToken: String = jwt.sign(buildJsonObject {
        put("sub", "service"); put("role", "service_role"); put("exp", Jwt.nowSeconds() + 10L * 365 * 86400)
    })
    private val server = MockWebServer()

    fun start() {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        seed()
        store.onChange = { realtime.onChanges(it) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no request log
                return route(Req(request))
            }
        }
        val uri = URI(BackendSettings.baseUrl)
        server.start(InetAddress.getByName(uri.host), uri.port)
    }

    /** Initial rows from seed.json: table name → rows. */
    private fun seed() {
        val file = File(dir, "seed.json")
        if (!file.exists()) return
        val tables = Json.parseToJsonElement(file.readText()).jsonObject
        store.write { tables.forEach { (t, rows) -> insert(Principal.Service, t, (rows as JsonArray).map { it.jsonObject }) } }
    }

    private class Fault(val prefix: String, var left: Int, val status: Int, val body: String)
    private val faults = java.util.concurrent.CopyOnWriteArrayList<Fault>()

    fun failNext(prefix: String, count: Int, status: Int, body: String) { faults += Fault(prefix, count, status, body) }

    private fun injected(path: String): MockResponse? = synchronized(faults) {
        val f = faults.firstOrNull { path.startsWith(it.prefix) && it.left > 0 } ?: return null
        if (--f.left == 0) faults.remove(f)
        MockResponse().setResponseCode(f.status).setHeader("Content-Type", "application/json").setBody(f.body)
    }

    private fun route(req: Req): MockResponse = try {
        val path = req.path
        injected(path) ?: when {
            req.method == "OPTIONS" -> MockResponse().setResponseCode(204)
            path.startsWith("/storage/v1/object/public/") || path == "/api/version" -> files.handle(req)
            path == "/functions/v1/pac" -> files.handleFunction(req)
            path.startsWith("/standin/") -> auth.handleStandIn(req)
            path.startsWith("/mcp/") -> auth.handleFunction(req)
            else -> {
                checkApiKey(req)
                when {
                    path.startsWith("/rest/v1/") -> rest.handle(req, principal(req))
                    path.startsWith("/auth/v1/") -> auth.handle(req)
                    path.startsWith("/realtime/v1/") -> realtime.handle(req)
                    path.startsWith("/functions/v1/busybro-") -> assistant.handle(req, principal(req))
                    path.startsWith("/functions/v1/") -> auth.handleFunction(req)
                    else -> throw HttpError(404, message("no route for ${req.method} $path"))
                }
            }
        }
    } catch (e: HttpError) {
        json(e.status, e.body)
    } catch (e: Exception) {
        json(500, message("stand-in error: $e"))
    }

    /** Supabase's gateway: every call carries the anon key (header or query). */
    fun checkApiKey(req: Req) {
        val key = req.header("apikey") ?: req.param("apikey")
        if (key != BackendSettings.anonKey && key != serviceToken) throw HttpError(401, message("Invalid API key"))
    }

    /** The caller, from its bearer: 401 for a bad, expired or revoked token. */
    fun principal(req: Req): Principal {
        val token = req.bearer() ?: return Principal.Anon
        if (token == BackendSettings.anonKey) return Principal.Anon
        return principalOf(token) ?: throw HttpError(401, buildJsonObject {
            val expired = jwt.verify(token, 0) != null && jwt.verify(token) == null
            put("code", if (expired) "PGRST303" else "PGRST301")
            put("message", if (expired) "JWT expired" else "JWT invalid or revoked")
        })
    }

    fun principalOf(token: String): Principal? {
        val c = jwt.verify(token) ?: return null
        val sub = c.str("sub") ?: return null
        return when (c.str("role")) {
            "service_role" -> Principal.Service
            "device" -> store.read {
                rows("devices").firstOrNull { it.str("uuid") == sub && it.str("jti") == c.str("jti") }
                    ?.let { Principal.Device(sub, it.str("owner_user_id")!!) }
            }
            "authenticated" -> if (auth.isLive(c)) Principal.User(sub, c.str("email"), c.str("session_id")) else null
            else -> null
        }
    }

    /** Removes a device and its rows, revokes its token and tells it over realtime (`unpair`). */
    fun deleteDevice(p: Principal, uuid: String): Boolean {
        val id = uuid.lowercase()
        val gone = store.write {
            val d = delete(p, "devices", listOf(Filter("uuid", "eq", id)))
            if (d.isNotEmpty()) for (t in listOf("device_status", "settings_device", "push_tokens")) delete(Principal.Service, t, listOf(Filter("device_uuid", "eq", id)))
            d
        }
        if (gone.isEmpty()) throw pgError(403, "42501", "permission denied for device $id")
        realtime.broadcast("device:$id", "unpair", buildJsonObject { put("device_uuid", id) }, from = null)
        return true
    }
}

/** One request, with parsed URL and cached body. */
internal class Req(private val rec: RecordedRequest) {
    val method: String = rec.method ?: "GET"
    private val url = rec.requestUrl!!
    val path: String = url.encodedPath
    val params: List<Pair<String, String>> = (0 until url.querySize).map { url.queryParameterName(it) to (url.queryParameterValue(it) ?: "") }
    val bytes: ByteArray by lazy { rec.body.readByteArray() }
    val recorded get() = rec

    fun param(name: String): String? = params.firstOrNull { it.first == name }?.second
    fun header(name: String): String? = rec.getHeader(name)
    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    fun bodyText(): String = String(bytes, Charsets.UTF_8)
    fun json(): JsonElement = try { Json.parseToJsonElement(bodyText()) } catch (e: Exception) {
        throw pgError(400, "PGRST102", "Empty or invalid json")
    }

    /** `Prefer: return=minimal, resolution=merge-duplicates` → map. */
    fun prefer(): Map<String, String> = header("Prefer").orEmpty().split(',', ';').mapNotNull {
        val kv = it.trim().split('=', limit = 2)
        if (kv.size == 2) kv[0].trim() to kv[1].trim() else null
    }.toMap()
}

internal fun json(status: Int, body: JsonElement): MockResponse = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun message(text: String): JsonObject = buildJsonObject { put("message", text) }
