package net.cybetec.devtools.ui.editors.model

import java.util.UUID

import net.cybetec.devtools.core.settings.ScriptRule

/**
 * In-progress script-rule form state: host *pattern* (blank = none), *method*
 * (blank = any), phase, the JS *code* body, note and an optional run limit.
 *
 * [fromRule]/[toRule] and [isValid] carry the defaulting, trimming, validation
 * and version-bumping an editing session needs.
 */
data class ScriptRuleForm(
    val id: String = "",
    val name: String = "",
    val pattern: String = "",
    val method: String = "", // "" == null == any method
    val phase: String = PHASE_BOTH,
    val code: String = "",
    val enabled: Boolean = true,
    val note: String = "",
    val maxRuns: String = "", // "" == null == unlimited, else a decimal >= 1
    val version: String = "",

) {
    /** An error when **Code** is blank, else null. */
    val codeError: String? get() = if (code.isBlank()) "Script code is required" else null

    /** A maxRuns validation error when it is non-blank but not an integer >= 1. */
    val maxRunsError: String?
        get() {
            if (maxRuns.isBlank()) return null
            // toIntOrNull does not trim, so " 3", "1.5" or a value past Int.MAX_VALUE also yields
            // this error rather than a crash.
            val n = maxRuns.toIntOrNull() ?: return "Max runs must be ≥ 1"
            return if (n < 1) "Max runs must be ≥ 1" else null
        }

    /** True when the code is present and maxRuns is valid ([toRule] is then total). */
    val isValid: Boolean get() = codeError == null && maxRunsError == null

    /**
     * The finished [ScriptRule] for this form, or null when [isValid] is false.
     * Trims name/pattern/method, maps blank pattern/method/note to null,
     * upper-cases the method, allocates a new id when blank, and bumps [version].
     */
    fun toRule(): ScriptRule? {
        // This gate means the maxRuns.toIntOrNull() below is only ever null (blank) or an integer
        // >= 1.
        if (!isValid) return null
        // Each call bumps from the form's stored version, so repeated calls give the same result:
        // "" → "1", "7" → "8", "abc" → "1". Note is blank-mapped but, unlike name, not trimmed.
        return ScriptRule(
            id = id.ifBlank { UUID.randomUUID().toString() },
            name = name.trim(),
            pattern = pattern.trim().ifBlank { null },
            method = method.trim().ifBlank { null }?.uppercase(),
            phase = phase,
            code = code,
            enabled = enabled,
            version = bumpVersion(version),
            note = note.ifBlank { null },
            maxRuns = maxRuns.toIntOrNull(),

        )
    }

    companion object {
        const val PHASE_REQUEST = "request"
        const val PHASE_RESPONSE = "response"
        const val PHASE_BOTH = "both"

        /**
         * fromRule checks phases against this list, so a phase missing here is reset to "both" on
         * edit.
         */
        val PHASES = listOf(PHASE_REQUEST, PHASE_RESPONSE, PHASE_BOTH)

        /**
         * Pre-fill a form from an existing [rule] for editing (a new rule = the
         * no-arg default). Carries forward [rule]`.version`; a missing or
         * non-canonical phase falls back to `"both"`.
         */
        fun fromRule(rule: ScriptRule): ScriptRuleForm = ScriptRuleForm(
            id = rule.id,
            name = rule.name,
            pattern = rule.pattern.orEmpty(),
            method = rule.method.orEmpty(),
            phase = rule.phase.takeIf { it in PHASES } ?: PHASE_BOTH,
            code = rule.code,
            enabled = rule.enabled,
            note = rule.note.orEmpty(),
            maxRuns = rule.maxRuns?.toString().orEmpty(),
            version = rule.version.orEmpty(),

        )

        /** The incremented version for a stored [prior] value (non-numeric reads as 0). */
        fun bumpVersion(prior: String): String = ((prior.toIntOrNull() ?: 0) + 1).toString()
    }
}
