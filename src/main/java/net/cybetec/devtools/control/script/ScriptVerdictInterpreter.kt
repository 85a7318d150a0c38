package net.cybetec.devtools.control.script

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

import net.cybetec.devtools.data.cybetecJson

/**
 * Pure: turns a script's JSON result string into a [RunResult].
 *
 * A null or malformed result, a missing verdict or a missing `kind` yields `Pass` with an error
 * message. The `__error` kind yields `Pass` with the script's message. A mutate kind whose
 * `bodyBase64` is present but exceeds the 1 MB cap (decoded size = len/4*3) is replaced with
 * `Pass` + a `"... body exceeded 1MB cap"` error. mock/block keep string `body`, so they do NOT
 * carry the cap rule.
 *
 * An explicit JSON `null` for `body` surfaces as a present [JsonNull], which is distinct from an
 * absent key. The size cap is checked on the BASE64 STRING without decoding it.
 */
object ScriptVerdictInterpreter {
    fun interpret(jsonString: String?): RunResult {
        // Every outcome, failures included, reports ran = true; problems show only in the error
        // message.
        if (jsonString == null) return RunResult(ScriptVerdict.Pass, emptyList(), "script terminated or malformed return", ran = true)
        // An array or primitive at the root counts as malformed, the same as a parse failure.
        val root = runCatching { cybetecJson.parseToJsonElement(jsonString) }
            .getOrNull() as? JsonObject
            ?: return RunResult(ScriptVerdict.Pass, emptyList(), "script terminated or malformed return", ran = true)
        // Non-string log entries are skipped; a missing or non-array log gives an empty list.
        val log = (root["log"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } ?: emptyList()
        val v = root["verdict"] as? JsonObject
            ?: return RunResult(ScriptVerdict.Pass, log, "malformed verdict", ran = true)
        val kind = (v["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return RunResult(ScriptVerdict.Pass, log, "malformed verdict", ran = true)
        if (kind == "__error") {
            return RunResult(ScriptVerdict.Pass, log, str(v["message"]) ?: "script error", ran = true)
        }
        val (verdict, error) = interpretKind(kind, v)
        return RunResult(verdict, log, error, ran = true)
    }

    /**
     * An unrecognised kind yields Pass with no error, unlike a missing kind.
     */
    private fun interpretKind(kind: String, v: JsonObject): Pair<ScriptVerdict, String?> = when (kind) {
        "drop" -> ScriptVerdict.Drop to null
        "mutateRequest" -> {
            val (body, ok) = bodyBase64(v, "body")
            // The cap error needs bodyBase64 present and rejected. An explicit null body wins and
            // gives a mutate with no body.
            if (v.containsKey("bodyBase64") && !ok && v["body"] !is JsonNull) ScriptVerdict.Pass to "script return body exceeded 1MB cap" else
                ScriptVerdict.MutateRequest(str(v["method"]), str(v["url"]), headersNullable(v["headers"]), if (ok) body else null) to null
        }
        "mutateResponse" -> {
            val (body, ok) = bodyBase64(v, "body")
            if (v.containsKey("bodyBase64") && !ok && v["body"] !is JsonNull) ScriptVerdict.Pass to "script return body exceeded 1MB cap" else
                ScriptVerdict.MutateResponse(int(v["status"]), headersNullable(v["headers"]), if (ok) body else null) to null
        }
        "mock" -> ScriptVerdict.Mock(int(v["status"]) ?: 200, stringHeaders(v["headers"]), str(v["body"]), str(v["contentType"])) to null
        "block" -> ScriptVerdict.Block(int(v["status"]) ?: 403, str(v["body"]), str(v["contentType"])) to null
        else -> ScriptVerdict.Pass to null
    }

    /** Reads the `{name}Base64` string. An explicit JSON null for `name` → (null, true). A
     *  missing or non-string value → (null, false). A base64 STRING over the 1 MB cap →
     *  (null, false) without decoding. */
    private fun bodyBase64(v: JsonObject, name: String): Pair<String?, Boolean> {
        // Checked before bodyBase64, so a null body overrides any bodyBase64 value.
        if (v[name] is JsonNull) return null to true
        val b64 = str(v["${name}Base64"]) ?: return null to false
        // Integer division ignores padding: 1,398,100 chars gives 1,048,575 and passes, while
        // 1,398,104 chars gives 1,048,578 and is rejected.
        if (b64.length / 4 * 3 > ScriptLimits.returnBodyCap) return null to false
        return b64 to true
    }

    private fun str(el: JsonElement?): String? =
        (el as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Whatever intOrNull rejects becomes null, so mock and block fall back to their defaults.
     */
    private fun int(el: JsonElement?): Int? =
        (el as? JsonPrimitive)?.intOrNull

    /** Like [stringHeaders] but keeps a JSON `null` as a null value, for
     *  [ScriptVerdict.MutateRequest]/[ScriptVerdict.MutateResponse]. A non-string non-null value
     *  is dropped, like [stringHeaders]. An empty result becomes null. */
    private fun headersNullable(el: JsonElement?): Map<String, String?>? {
        val obj = el as? JsonObject ?: return null
        val out = LinkedHashMap<String, String?>()
        for ((k, v) in obj) {
            if (v is JsonNull) {
                out[k] = null
            } else if (v is JsonPrimitive && v.isString) {
                out[k] = v.content
            }
        }
        // An empty object, or one holding only non-string non-null values, reads the same as no
        // headers.
        return out.ifEmpty { null }
    }

    private fun stringHeaders(el: JsonElement?): Map<String, String> {
        val obj = el as? JsonObject ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for ((k, v) in obj) {
            if (v is JsonPrimitive && v.isString) out[k] = v.content
        }
        // An empty result stays an empty map, because Mock headers are non-null.
        return out
    }
}
