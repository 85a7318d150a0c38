/*
 * Turns script request and response inputs into JSON object strings with the kotlinx.serialization
 * builder. Each header map becomes a nested object keyed by header name.
 */
package net.cybetec.devtools.control.script

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal object ScriptInputJson {

    fun request(i: ScriptRequestInput): String = buildJsonObject {
        put("method", i.method); put("url", i.url); put("host", i.host); put("path", i.path)
        putHeaders("headers", i.headers)
        // A null body, base64 body or device id leaves its key out entirely rather than writing
        // JSON null, while bodyTooLarge is always written.
        i.bodyText?.let { put("body", it) }
        i.bodyBase64?.let { put("bodyBase64", it) }
        put("bodyTooLarge", i.bodyTooLarge)
        i.deviceId?.let { put("deviceId", it) }
    }.toString()

    fun response(i: ScriptResponseInput): String = buildJsonObject {
        put("status", i.status)
        putHeaders("headers", i.headers)
        i.bodyText?.let { put("body", it) }
        i.bodyBase64?.let { put("bodyBase64", it) }
        put("bodyTooLarge", i.bodyTooLarge)
        // The embedded request copy carries method, URL, host, path and headers, but no body
        // fields or device id.
        putJsonObject("request") {
            put("method", i.request.method); put("url", i.request.url)
            put("host", i.request.host); put("path", i.request.path)
            putHeaders("headers", i.request.headers)
        }
    }.toString()

    private fun JsonObjectBuilder.putHeaders(key: String, headers: Map<String, String>) {
        putJsonObject(key) { for ((k, v) in headers) put(k, v) }
    }
}
