// Stand-in for Supabase Storage's public buckets (the i18n manifest and slices), the dashboard's /api/version and the PAC functions.
package net.cybetec.devtools.stubs.backend

import java.io.File
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

internal class Files(private val b: Backend) {
    private val root = File(b.dir, "storage").canonicalFile

    fun handle(req: Req): MockResponse {
        if (req.path == "/api/version") return json(200, version())
        val rel = req.path.removePrefix("/storage/v1/object/public/")
        if (rel == "i18n/manifest.json") return json(200, manifest())
        val file = File(root, rel).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) throw HttpError(404, buildJsonObject {
            put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found")
        })
        // The content type comes only from the file name, application/json for .json and
        // application/octet-stream otherwise, whereas Supabase Storage serves the content type
        // recorded for the object at upload.
        return MockResponse().setHeader("Content-Type", if (file.name.endsWith(".json")) "application/json" else "application/octet-stream")
            .setBody(okio.Buffer().write(file.readBytes()))
    }

    /** `components.<platform>` = the newest build of each platform in the app_builds table. */
    private fun version() = buildJsonObject {
        putJsonObject("components") {
            b.store.read { rows("app_builds") }.groupBy { it.str("platform") }.forEach { (platform, rows) ->
                val top = rows.maxBy { it.str("build")?.toIntOrNull() ?: 0 }
                putJsonObject(platform ?: return@forEach) { put("build", top.str("build")?.toIntOrNull()); put("version", top.str("version")) }
            }
        }
    }

    /** The i18n manifest, computed from the slice files under storage/i18n/<locale>/<namespace>.json. */
    private fun manifest(): JsonObject {
        val dirs = File(root, "i18n").listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }
        return buildJsonObject {
            putJsonArray("locales") {
                dirs.forEach { d ->
                    add(buildJsonObject {
                        put("code", d.name); put("rtl", d.name == "ar" || d.name == "he")
                        put("fallback", if (d.name == "en") null else "en"); put("default", d.name == "en")
                        put("native_name", Locale.forLanguageTag(d.name).let { it.getDisplayName(it) })
                    })
                }
            }
            putJsonObject("namespaces") {
                dirs.flatMap { d -> d.listFiles { f -> f.name.endsWith(".json") }.orEmpty().map { d.name to it } }
                    .groupBy { it.second.name.removeSuffix(".json") }.forEach { (ns, files) ->
                        putJsonObject(ns) {
                            files.forEach { (locale, f) ->
                                val bytes = f.readBytes()
                                putJsonObject(locale) {
                                    put("version", Auth.sha256Hex(String(bytes)).take(12)); put("bytes", bytes.size)
                                    put("path", "$locale/${f.name}"); put("keys", Json.parseToJsonElement(String(bytes)).jsonObject.size)
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * `/functions/v1/pac?device_uuid=` serves the device's PAC script (proxying the SSL proxy domains
     * to this host when its connection type is `pac`); `/functions/v1/pac-probe` reports whether the
     * request came through a proxy and records it on device_status.
     */
    fun handleFunction(req: Req): MockResponse = when (req.path.removePrefix("/functions/v1/")) {
        "pac" -> {
            val uuid = req.param("device_uuid")?.lowercase() ?: throw HttpError(400, message("device_uuid is required"))
            val (type, domains) = b.store.read {
                val row = rows("settings_device").firstOrNull { it.str("device_uuid") == uuid }
                val data = row?.get("data") as? JsonObject
                (row?.str("connection_type") ?: data?.str("connectionType")) to
                    (data?.get("sslProxyDomains") as? kotlinx.serialization.json.JsonArray).orEmpty().map { it.toString().trim('"') }
            }
            val host = req.param("proxy") ?: "127.0.0.1:8888"
            val rules = if (type == "pac") domains.joinToString("") { "  if (shExpMatch(host, \"$it\")) return \"PROXY $host\";\n" } else ""
            MockResponse().setHeader("Content-Type", "application/x-ns-proxy-autoconfig")
                .setBody("function FindProxyForURL(url, host) {\n$rules  return \"DIRECT\";\n}\n")
        }
        "pac-probe" -> {
            val p = b.principal(req)
            val via = req.header("Via") != null || req.header("X-Forwarded-For") != null || req.header("Forwarded") != null
            if (p is Principal.Device) b.store.write {
                insert(Principal.Service, "device_status", listOf(buildJsonObject { put("device_uuid", p.uuid); put("pac_via_proxy", via); put("pac_probed_at", nowIso()) }), upsertOn = listOf("device_uuid"))
            }
            json(200, buildJsonObject { put("via_proxy", via); put("connection_type", if (via) "pac" else "vpn"); put("probed_at", nowIso()) })
        }
        else -> throw HttpError(404, message("no function ${req.path}"))
    }
}
