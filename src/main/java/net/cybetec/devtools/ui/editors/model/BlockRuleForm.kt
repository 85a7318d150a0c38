package net.cybetec.devtools.ui.editors.model

import java.util.UUID
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.BlockRuleAction

/**
 * Pure UI-layer model for the block-rule editor. Every input is held as
 * a `String` so the editor can bind each field directly without
 * per-keystroke parsing. The [toRule] step turns the form into a
 * `BlockRule` only when every validation predicate passes.
 *
 * Action sub-fields irrelevant to the chosen `actionType` are emitted
 * as `null` by [toRule].
 */
data class BlockRuleForm(
    val id: String = "",
    val enabled: Boolean = true,
    val method: String = "",
    val pattern: String = "",
    val actionType: String = "block",
    val status: String = "",
    val body: String = "",
    val contentType: String = "",
    /** Multi-line `Name: Value` block, one header per line. */
    val headersText: String = "",
    /** Script source for the `"script"` action. */
    val code: String = "",
    val note: String = "",
    val maxRuns: String = "",
) {

    /** Status is relevant for the `"block"` and `"mock"` actions. */
    val showsStatus: Boolean get() = actionType == "block" || actionType == "mock"

    /** Body / content-type are relevant for `"block"` and `"mock"`; headers only for `"mock"`. */
    val showsBody: Boolean get() = actionType == "block" || actionType == "mock"
    val showsHeaders: Boolean get() = actionType == "mock"

    /** `code` is only meaningful for the `"script"` action. */
    val showsCode: Boolean get() = actionType == "script"

    val patternError: String?
        get() = if (pattern.isBlank()) "Pattern is required" else null

    /**
     * A blank status passes here and becomes null in toRule. Text that is not a number fails,
     * because null is never in the range; "abc" and "600" both fail.
     */
    val statusError: String?
        get() =
            if (showsStatus && status.isNotBlank() && status.toIntOrNull() !in 100..599) {
                "Status must be 100–599"
            } else {
                null
            }

    val codeError: String?
        get() = if (showsCode && code.isBlank()) "Script code is required" else null

    /**
     * A blank value means no limit. Text that is not a number counts as 0 and is rejected, as is
     * "0".
     */
    val maxRunsError: String?
        get() =
            if (maxRuns.isNotBlank() && (maxRuns.toIntOrNull() ?: 0) < 1) {
                "Max runs must be ≥ 1"
            } else {
                null
            }

    /** True iff all the per-field rules above pass. */
    val isValid: Boolean
        get() =
            patternError == null &&
                statusError == null &&
                codeError == null &&
                maxRunsError == null

    /**
     * Lift this form into a `BlockRule`. Returns `null` when the
     * form fails [isValid].
     *
     * Irrelevant action sub-fields collapse to `null`; a blank id is
     * replaced by a random UUID.
     */
    fun toRule(): BlockRule? {
        // This guard means the toIntOrNull calls below only ever see valid numbers or blanks.
        if (!isValid) return null
        val act =
            BlockRuleAction(
                type = actionType,
                status = if (showsStatus) status.toIntOrNull() else null,
                body = if (showsBody) body.takeIf { it.isNotBlank() } else null,
                contentType = if (showsBody) contentType.takeIf { it.isNotBlank() } else null,
                headers =
                    if (showsHeaders) {
                        // A block with no usable lines gives null, the same as leaving the field
                        // empty.
                        parseHeaders(headersText).takeIf { it.isNotEmpty() }
                    } else {
                        null
                    },
                code = if (showsCode) code.takeIf { it.isNotBlank() } else null,
            )
        return BlockRule(
            id = id.ifBlank { UUID.randomUUID().toString() },
            enabled = enabled,
            method = method.trim().takeIf { it.isNotBlank() }?.uppercase(),
            pattern = pattern.trim(),
            action = act,
            note = note.takeIf { it.isNotBlank() },
            maxRuns = maxRuns.toIntOrNull(),
        )
    }

    companion object {
        val ACTION_TYPES: List<String> = listOf("block", "drop", "mock", "script")

        /**
         * Null fields become empty strings here, and toRule turns them back into null.
         */
        fun fromRule(rule: BlockRule): BlockRuleForm =
            BlockRuleForm(
                id = rule.id,
                enabled = rule.enabled,
                method = rule.method.orEmpty(),
                pattern = rule.pattern,
                actionType = rule.action.type,
                status = rule.action.status?.toString().orEmpty(),
                body = rule.action.body.orEmpty(),
                contentType = rule.action.contentType.orEmpty(),
                headersText = formatHeaders(rule.action.headers),
                code = rule.action.code.orEmpty(),
                note = rule.note.orEmpty(),
                maxRuns = rule.maxRuns?.toString().orEmpty(),
            )

        /**
         * Parse a multi-line `Name: Value` block into a header map.
         * Skips lines with no `:` separator or with an empty name. Both
         * name and value are trimmed.
         */
        fun parseHeaders(text: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            for (line in text.lineSequence()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                // The line is split at the first colon only, so "Host: a:8080" gives the name
                // "Host" and the value "a:8080".
                val idx = trimmed.indexOf(':')
                // A value of -1 means there is no colon, and 0 means the line starts with one.
                // Both lines are skipped.
                if (idx <= 0) continue
                val name = trimmed.substring(0, idx).trim()
                val value = trimmed.substring(idx + 1).trim()
                // If a name appears more than once, the last line with that name wins.
                if (name.isNotEmpty()) out[name] = value
            }
            return out
        }

        fun formatHeaders(headers: Map<String, String>?): String =
            headers.orEmpty().entries.joinToString("\n") { "${it.key}: ${it.value}" }
    }
}
