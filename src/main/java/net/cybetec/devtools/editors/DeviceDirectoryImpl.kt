/*
 * Lists, renames and unpairs devices through the control backend as the signed-in user. Each
 * operation builds a fresh backend from the current token and runs its request on the IO
 * dispatcher. HTTP results are mapped either to a DeviceListResult or to a Boolean. Listing parses
 * each returned row into an EditorDevice, and online state is derived from the status flag plus
 * the heartbeat age. Renaming checks name availability before patching.
 */
package net.cybetec.devtools.editors

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.ControlHttpResult
import net.cybetec.devtools.control.net.DeviceCredsProvider
import net.cybetec.devtools.data.cybetecJson
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.Iso8601
import net.cybetec.devtools.ui.editors.model.DeviceDirectory
import net.cybetec.devtools.ui.editors.model.DeviceListResult
import net.cybetec.devtools.ui.editors.model.EditorDevice

/**
 * Control-plane [DeviceDirectory]: list / rename / remove devices as the signed-in user.
 *  - Rename: `PATCH devices?uuid=eq.<uuid>`, after a `device_name_available` preflight.
 *  - Unpair: [unpairCurrent] for the current device; the `delete_device` RPC for others.
 */
class DeviceDirectoryImpl(
    override val currentDeviceUuid: String,
    /** Current user access token, or null when signed out. */
    private val userToken: suspend () -> String?,
    /** Unpairs the current device locally. */
    private val unpairCurrent: suspend () -> Boolean,
) : DeviceDirectory {

    /**
     * The token is read again on every call, so a sign-out takes effect at once. A null token
     * yields no backend, which list reports as SignedOut and rename and unpair report as false.
     */
    private suspend fun backend(): ControlBackend? =
        userToken()?.let { ControlBackend(FixedCreds(it, currentDeviceUuid)) }

    override suspend fun list(): DeviceListResult = withContext(Dispatchers.IO) {
        val b = backend() ?: return@withContext DeviceListResult.SignedOut
        val select = "uuid,name,model,last_seen_at,setup," +
            "device_status(online,last_heartbeat_at,source,vpn_state)," +
            "settings_device(connection_type)"
        // Rows are ordered most recently seen first, with rows lacking last_seen_at at the end and
        // uuid breaking ties. A NotPaired response is reported as SignedOut rather than Failed.
        when (val r = b.select("devices?select=$select&order=last_seen_at.desc.nullslast,uuid.asc")) {
            is ControlHttpResult.Ok -> parse(r.body)
            is ControlHttpResult.Failed -> DeviceListResult.Failed("HTTP ${r.code}")
            ControlHttpResult.NotPaired -> DeviceListResult.SignedOut
            is ControlHttpResult.Error -> DeviceListResult.Failed(r.cause.message ?: "network error")
        }
    }

    override suspend fun rename(uuid: String, name: String): Boolean = withContext(Dispatchers.IO) {
        val b = backend() ?: return@withContext false
        val n = name.trim()
        if (n.isEmpty()) return@withContext false
        // Name uniqueness preflight.
        val free = b.rpc("device_name_available", jsonBody("p_name" to n))
        // Only an Ok response whose non-blank body is not "true" (case-insensitive) blocks the
        // rename. For example, "false" skips it, while " TRUE " passes. A failed or blank
        // preflight lets the patch go ahead.
        if (free is ControlHttpResult.Ok && !free.body.trim().equals("true", true) && free.body.isNotBlank()) {
            Diag.i("rename skipped — name taken: $n")
            return@withContext false
        }
        // The uuid is lowercased in the filter, and any Ok response counts as success.
        val ok = b.patch("devices?uuid=eq.${uuid.lowercase()}", jsonBody("name" to n)) is ControlHttpResult.Ok
        if (ok) Diag.i("device renamed uuid=$uuid")
        ok
    }

    override suspend fun unpair(uuid: String): Boolean {
        // A case-insensitive match on the current device goes straight to the local callback. That
        // path checks no token and does not switch to the IO dispatcher.
        if (uuid.equals(currentDeviceUuid, true)) return unpairCurrent()
        return withContext(Dispatchers.IO) {
            val b = backend() ?: return@withContext false
            val ok = b.rpc("delete_device", jsonBody("p_uuid" to uuid.lowercase())) is ControlHttpResult.Ok
            if (ok) Diag.i("device removed uuid=$uuid")
            ok
        }
    }

    /**
     * Every value is written as a JSON string, for example {"p_name":"Kitchen"}.
     */
    private fun jsonBody(vararg pairs: Pair<String, String>): String =
        buildJsonObject { pairs.forEach { (k, v) -> put(k, v) } }.toString()

    /**
     * Any exception, such as a body that is not an array or an element that is not an object,
     * fails the whole list with "parse error". Rows lacking a usable uuid are dropped
     * individually.
     */
    private fun parse(body: String): DeviceListResult = try {
        val arr = cybetecJson.parseToJsonElement(body).jsonArray
        val now = Instant.now()
        DeviceListResult.Loaded(arr.mapNotNull { el ->
            val o = el.jsonObject
            val uuidStr = o["uuid"]?.jsonPrimitive?.contentOrNullSafe() ?: return@mapNotNull null
            // A nested value that is not an object, such as JSON null, becomes null here instead
            // of aborting the parse.
            val ds = o["device_status"]?.runCatching { jsonObject }?.getOrNull()
            val sd = o["settings_device"]?.runCatching { jsonObject }?.getOrNull()
            val setup = o["setup"]?.runCatching { jsonObject }?.getOrNull()
            val app = setup?.get("app")?.runCatching { jsonObject }?.getOrNull()
            val lastHeartbeatAt = ds?.get("last_heartbeat_at")?.jsonPrimitive?.contentOrNullSafe()
            // A missing or empty name falls back to the first 8 characters of the uuid. isCurrent
            // compares uuids case-insensitively.
            EditorDevice(
                uuid = uuidStr,
                name = o["name"]?.jsonPrimitive?.contentOrNullSafe() ?: uuidStr.take(8),
                model = o["model"]?.jsonPrimitive?.contentOrNullSafe(),
                online = deriveOnline(ds?.get("online")?.jsonPrimitive?.booleanOrNullSafe(), lastHeartbeatAt, now),
                lastSeenAtIso = o["last_seen_at"]?.jsonPrimitive?.contentOrNullSafe(),
                source = ds?.get("source")?.jsonPrimitive?.contentOrNullSafe(),
                vpnState = ds?.get("vpn_state")?.jsonPrimitive?.contentOrNullSafe(),
                connectionType = sd?.get("connection_type")?.jsonPrimitive?.contentOrNullSafe(),
                appVersion = app?.get("version")?.jsonPrimitive?.contentOrNullSafe(),
                isCurrent = uuidStr.equals(currentDeviceUuid, true),
            )
        })
    } catch (t: Throwable) {
        Diag.w("devices parse failed", t)
        DeviceListResult.Failed("parse error")
    }

    // Online only when reported online with a heartbeat in the last two minutes.
    private fun deriveOnline(online: Boolean?, lastHeartbeatAt: String?, now: Instant): Boolean =
        if (online != true) false
        else lastHeartbeatAt?.let { runCatching { Iso8601.parse(it) }.getOrNull() }
            ?.isAfter(now.minusSeconds(120)) ?: false

    /**
     * Returns the same token for its whole lifetime. backend() creates a new instance on each
     * call.
     */
    private class FixedCreds(
        private val token: String,
        override val deviceUuid: String,
    ) : DeviceCredsProvider {
        override fun bearerToken(): String = token
    }
}

/**
 * Both JSON null and an empty string map to null, so empty fields read as absent.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? = if (this is JsonNull) null else content.takeIf { it.isNotEmpty() }
/**
 * Only the exact strings "true" and "false" parse. Values such as "1" or "TRUE" give null, which
 * deriveOnline treats as offline.
 */
private fun JsonPrimitive.booleanOrNullSafe(): Boolean? =
    if (this is JsonNull) null else content.toBooleanStrictOrNull()
