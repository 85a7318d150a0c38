package net.cybetec.devtools.control.script

import kotlinx.serialization.Serializable

import net.cybetec.devtools.core.settings.ScriptRule

/**
 * Value type carrying the metadata + source code for one user script.
 * Distinct from [ScriptRule].
 *
 * [cacheKey] combines the id and the version, so bumping the version
 * yields a new key.
 */
@Serializable
data class ScriptSpec(
    val id: String,
    val enabled: Boolean = true,
    val name: String = "",
    val pattern: String = "*",
    val method: String? = null,
    val phase: String = "both",
    val code: String = "",
    val version: Int = 0,
    val note: String? = null,
) {

    companion object {
        /** Build a spec from a [ScriptRule]; blank method and phase fall back to their defaults. */
        fun fromRule(rule: ScriptRule): ScriptSpec = ScriptSpec(
            id = rule.id,
            enabled = rule.enabled,
            name = rule.name,
            pattern = rule.pattern?.ifEmpty { "*" } ?: "*",
            method = rule.method?.ifBlank { null },
            phase = rule.phase?.ifBlank { null } ?: "both",
            code = rule.code,
            version = rule.version?.toIntOrNull() ?: 0,
            note = rule.note,
        )
    }

    /** Effective pattern (defaults to "*" for rules that match everything). */
    val patternOrStar: String get() = pattern.ifEmpty { "*" }

    /** Whether this script applies to the request handler. */
    val runsRequest: Boolean
        get() {
            // Phase matching ignores case, so "Request" counts. Any value other than request,
            // response or both runs in neither handler.
            val p = phase.lowercase()
            return p == "request" || p == "both"
        }

    /** Whether this script applies to the response handler. */
    val runsResponse: Boolean
        get() {
            val p = phase.lowercase()
            return p == "response" || p == "both"
        }

    /** Cache key — `id@version`. */
    val cacheKey: String get() = "$id@$version"
}
