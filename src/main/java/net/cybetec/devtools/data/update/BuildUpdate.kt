package net.cybetec.devtools.data.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Update check for the dev tool: parse `GET /api/version`'s
 * `components.android` (build-keyed) and compare it against a local build number.
 */
object BuildUpdate {
    const val VERSION_URL = "https://dash.devtools-vendor.example/api/version"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Pulls `components.android` out of a /api/version body. `null` when the
     * field is missing or the body can't be parsed. */
    fun parseAndroid(body: String): AndroidVersionInfo? = try {
        val android = json.parseToJsonElement(body).jsonObject["components"]
            ?.jsonObject?.get("android")?.jsonObject ?: return null
        // A missing or non-integer build drops the whole entry, even when version is present.
        val build = android["build"]?.jsonPrimitive?.intOrNull ?: return null
        AndroidVersionInfo(
            build = build,
            version = android["version"]?.jsonPrimitive?.contentOrNull,
        )
    } catch (_: Exception) {
        // Malformed JSON, or components/android that isn't an object, throws; both end as null and
        // so as Unknown.
        null
    }

    /** Compares the running build against the server's reported one. */
    fun evaluate(localBuild: Int, server: AndroidVersionInfo?): UpdateState = when {
        server == null -> UpdateState.Unknown(reason = "no components.android in /api/version")
        // Strictly greater: an equal or older server build counts as up to date, e.g. local 120 vs
        // server 118 gives UpToDate.
        server.build > localBuild -> UpdateState.Outdated(localBuild, server.build, server.version)
        else -> UpdateState.UpToDate
    }

    fun evaluateBody(localBuild: Int, body: String): UpdateState =
        evaluate(localBuild, parseAndroid(body))
}
